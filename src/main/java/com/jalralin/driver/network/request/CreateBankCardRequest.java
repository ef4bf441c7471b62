/*
 * Wraps a signed createBankCard call for RoboSpice. The constructor computes a user agent from the
 * version code and device Build values, signs the params with the secret, and stores params and
 * the card number. loadDataFromNetwork sends them with constant platform, language and connection
 * arguments. Unlike CheckBankCardRequest, no literal version string is passed.
 */
package com.jalralin.driver.network.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.jalralin.driver.helper.RequestSigner;
import com.jalralin.driver.network.interfaces.IGootaxDriverApi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.client.Response;

public class CreateBankCardRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, cardNumber, userAgent;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callCreateBankCard();
    }

    public CreateBankCardRequest(Context context, Map<String, String> params, String secret, String cardNumber) {
        super(Response.class, IGootaxDriverApi.class);

        // Defaults to 0 if the package cannot be found, so construction continues.
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        String androidVer = Build.VERSION.RELEASE;
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;

        // Example: version code 15 on Android 10 with manufacturer M and model D produces
        // "driver/15 (android 10; M D)".
        this.userAgent = "driver" + "/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer + " " + deviceModel + ")";
        // The card number is not part of the signed map unless the caller also put it there; it
        // travels as its own argument.
        this.signature = RequestSigner.sign(params, secret);

        this.params = params;
        this.cardNumber = cardNumber;

    }

    public Response callCreateBankCard() throws Exception {
        // Locale is read here, so the language sent matches the default when the request executes.
        return ((IGootaxDriverApi) getService()).createBankCard(
                signature,
                "android",
                Locale.getDefault().getLanguage(),
                userAgent,
                cardNumber,
                "Keep-Alive",
                params
        );
    }
}
