/*
 * Requests the confidential page through a signed call and returns the raw Retrofit Response. The
 * constructor computes the user agent and signature once; loadDataFromNetwork delegates to
 * callApi, which passes those fields plus the platform name, device language and a Keep-Alive
 * value.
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

public class GetConfidentialPageRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetConfidentialPageRequest(Context context, Map<String, String> params, String token) {
        // The first argument sets the result type robospice reports to listeners, here the raw
        // Response.
        super(Response.class, IGootaxDriverApi.class);
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        userAgent = "driver/" + version +
                " (android " + Build.VERSION.RELEASE +
                "; " + Build.MANUFACTURER +
                " " + Build.MODEL + ")";

        signature = RequestSigner.sign(params, token);
        this.params = params;
    }

    public Response callApi() throws Exception {
        // Only params travel as the map argument; signature and userAgent go as separate arguments
        // ahead of it.
        return ((IGootaxDriverApi) getService()).getConfidentialPage(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", params);
    }
}
