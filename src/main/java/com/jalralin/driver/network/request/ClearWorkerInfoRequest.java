/*
 * Wraps a signed clearInformationAfterWorkerDelete call for RoboSpice. At construction it derives
 * a user agent from the package version code and Build fields and signs the given params with the
 * secret. The network step later sends signature, "android", the default locale's language, the
 * user agent, "Keep-Alive", a literal string and the params.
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

public class ClearWorkerInfoRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, userAgent;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callClearInformationAfterWorkerDelete();
    }

    public ClearWorkerInfoRequest(Context context, Map<String, String> params, String secret) {
        super(Response.class, IGootaxDriverApi.class);

        // A failed package lookup leaves the value at 0 rather than aborting construction.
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

        // Example: version code 7 on Android 12 with manufacturer M and model D yields "driver/7
        // (android 12; M D)".
        this.userAgent = "driver/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer + " " + deviceModel + ")";
        // Signing happens before params is stored. The same map reference is kept, so later caller
        // changes reach the request but not the signature.
        this.signature = RequestSigner.sign(params, secret);

        this.params = params;

    }

    public Response callClearInformationAfterWorkerDelete() throws Exception {
        // The language comes from Locale.getDefault() at call time.
        return ((IGootaxDriverApi) getService()).clearInformationAfterWorkerDelete(
                signature,
                "android",
                Locale.getDefault().getLanguage(),
                userAgent,
                "Keep-Alive",
                "3.18.0",
                params
        );
    }
}
