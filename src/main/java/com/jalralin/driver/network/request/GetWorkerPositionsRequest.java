/*
 * Requests worker positions through a signed call and returns the raw Retrofit Response. The
 * constructor derives the user agent and signature once; loadDataFromNetwork hands off to callApi,
 * which passes them with the current language and fixed values.
 */
package com.jalralin.driver.network.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.jalralin.driver.helper.RequestSigner;
import com.jalralin.driver.network.interfaces.IGootaxDriverApi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.client.Response;

public class GetWorkerPositionsRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetWorkerPositionsRequest(Context context, Map<String, String> params, String token) {
        super(Response.class, IGootaxDriverApi.class);
        int version = 0;
        try {
            // With a null context or an unknown package the exception is caught, and version keeps
            // its initial 0.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        // For versionCode 7 this produces "driver/7 (android " then the OS release, "; ",
        // manufacturer, a space, model and ")".
        userAgent = "driver/" + version +
                " (android " + Build.VERSION.RELEASE +
                "; " + Build.MANUFACTURER +
                " " + Build.MODEL + ")";

        signature = RequestSigner.sign(params, token);
        this.params = params;
    }

    public Response callApi() throws Exception {
        // "3.18.0" is a literal in code, independent of the versionCode placed in the user agent.
        return ((IGootaxDriverApi) getService()).getWorkerPositions(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", "3.18.0", params);
    }
}
