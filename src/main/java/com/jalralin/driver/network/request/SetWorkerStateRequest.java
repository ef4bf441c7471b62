/*
 * Wraps a signed setWorkerState call for RoboSpice. The constructor builds the user agent from the
 * version code and device Build fields, signs params with the secret, and stores the map.
 * loadDataFromNetwork sends the signature, "android", the locale language, the user agent,
 * "Keep-Alive" and params, with no extra literal argument.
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

public class SetWorkerStateRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, userAgent;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callSetWorkerState();
    }

    public SetWorkerStateRequest(Context context, Map<String, String> params, String secret) {
        super(Response.class, IGootaxDriverApi.class);

        // Stays 0 on lookup failure, so the user agent still forms.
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

        // Example: version code 11 on Android 9 with manufacturer M and model D gives "driver/11
        // (android 9; M D)".
        userAgent = "driver/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer + " " + deviceModel + ")";
        // The signature is computed over params now. The stored map is the caller's reference, so
        // later edits reach the server unsigned.
        this.signature = RequestSigner.sign(params, secret);

        this.params = params;
    }

    public Response callSetWorkerState() throws Exception {
        // The default locale is read here rather than at construction.
        return ((IGootaxDriverApi) getService()).setWorkerState(
                signature,
                "android",
                Locale.getDefault().getLanguage(),
                userAgent,
                "Keep-Alive",
                params
        );
    }
}
