/*
 * Wraps a signed checkBankCard call for RoboSpice. The constructor builds a user agent from the
 * app version code and device build fields, signs the caller's params with the secret through
 * RequestSigner, and keeps params and the card number. loadDataFromNetwork then calls the API with
 * these values plus constant platform, language, connection and literal string arguments.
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

public class CheckBankCardRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, cardNumber, userAgent;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callCheckBankCard();
    }

    public CheckBankCardRequest(Context context, Map<String, String> params, String secret, String cardNumber) {
        super(Response.class, IGootaxDriverApi.class);

        // Stays 0 when the package lookup fails, so the user agent can still be built.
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

        // Example: version code 42 on Android 9 with manufacturer M and model D gives "driver/42
        // (android 9; M D)".
        this.userAgent = "driver" + "/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer + " " + deviceModel + ")";
        // The signature reflects params as they are now. Because the map is stored by reference,
        // entries the caller adds later are sent but not covered by it.
        this.signature = RequestSigner.sign(params, secret);

        this.params = params;
        this.cardNumber = cardNumber;

    }

    public Response callCheckBankCard() throws Exception {
        // The locale is read when the call runs, not at construction, so a language change in
        // between is picked up.
        return ((IGootaxDriverApi) getService()).checkBankCard(
                signature,
                "android",
                Locale.getDefault().getLanguage(),
                userAgent,
                cardNumber,
                "Keep-Alive",
                "3.16.0",
                params
        );
    }
}
