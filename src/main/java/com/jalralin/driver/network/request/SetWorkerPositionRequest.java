/*
 * Wraps a signed setWorkerPosition call for RoboSpice. At construction it forms a user agent from
 * the version code and Build values and signs params with the secret through RequestSigner. The
 * network step passes signature, "android", the default locale's language, the user agent,
 * "Keep-Alive", a literal string and the params to the service.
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

public class SetWorkerPositionRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, userAgent;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callSetWorkerPosition();
    }

    public SetWorkerPositionRequest(Context context, Map<String, String> params, String secret) {
        super(Response.class, IGootaxDriverApi.class);

        // Defaults to 0 when the package lookup throws, so the request is still built.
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

        // Example: version code 9 on Android 10 with manufacturer M and model D produces "driver/9
        // (android 10; M D)".
        userAgent = "driver/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer + " " + deviceModel + ")";
        // Signing happens against the map as it is at construction. Because this.params holds the
        // same reference, position values changed later are sent but not signed.
        this.signature = RequestSigner.sign(params, secret);

        this.params = params;
    }

    public Response callSetWorkerPosition() throws Exception {
        // The locale language is resolved at call time.
        return ((IGootaxDriverApi) getService()).setWorkerPosition(
                signature,
                "android",
                Locale.getDefault().getLanguage(),
                userAgent,
                "Keep-Alive",
                "3.12.0",
                params
        );
    }
}
