/*
 * Wraps a signed startWork call for RoboSpice. Construction derives a user agent from the version
 * code and Build fields, signs params with the secret via RequestSigner, and keeps the map. When
 * run, it sends signature, "android", the locale language, the user agent, "Keep-Alive", a literal
 * string and params to the service and returns the Response.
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

public class StartWorkRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, userAgent;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callStartWork();
    }

    public StartWorkRequest(Context context, Map<String, String> params, String secret) {
        super(Response.class, IGootaxDriverApi.class);

        // A failed package lookup leaves 0, and construction carries on.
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

        // Example: version code 30 on Android 14 with manufacturer M and model D yields "driver/30
        // (android 14; M D)".
        userAgent = "driver/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer + " " + deviceModel + ")";
        // The signature reflects params at this point. Because the same map reference is stored,
        // later caller changes are sent but not covered.
        signature = RequestSigner.sign(params, secret);

        this.params = params;
    }

    public Response callStartWork() throws Exception {
        // Language comes from Locale.getDefault() when the request executes.
        return ((IGootaxDriverApi) getService()).startWork(
                signature,
                "android",
                Locale.getDefault().getLanguage(),
                userAgent,
                "Keep-Alive",
                "3.32.0",
                params
        );
    }
}
