/*
 * Wraps a signed createProfitBankCard call for RoboSpice. Construction builds a user agent from
 * the version code and Build fields, signs params with the secret via RequestSigner, and keeps
 * params and the card number. When RoboSpice runs the request, these go to the service with
 * "android", the locale language and "Keep-Alive", and the response is returned.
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

public class CreateProfitBankCardRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, cardNumber, userAgent;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callCreateProfitBankCard();
    }

    public CreateProfitBankCardRequest(Context context, Map<String, String> params, String secret, String cardNumber) {
        super(Response.class, IGootaxDriverApi.class);

        // Remains 0 if the lookup throws, so the user agent still forms.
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

        // Example: version code 3 on Android 11 with manufacturer M and model D gives "driver/3
        // (android 11; M D)".
        this.userAgent = "driver" + "/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer + " " + deviceModel + ")";
        // The signature is fixed now over the current params. The stored map is the caller's own
        // reference, so later edits are sent but not signed.
        this.signature = RequestSigner.sign(params, secret);

        this.params = params;
        this.cardNumber = cardNumber;

    }

    public Response callCreateProfitBankCard() throws Exception {
        // The card number goes as a separate argument, outside the signed params.
        return ((IGootaxDriverApi) getService()).createProfitBankCard(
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
