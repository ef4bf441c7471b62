/*
 * Requests the worker balance through a signed call and returns the raw Retrofit Response. The
 * constructor prepares the user agent and signature; loadDataFromNetwork simply returns callApi's
 * result to robospice.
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

public class GetWorkerBalanceRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    /**
     * Computed from params and token in the constructor and never recomputed afterwards.
     */
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetWorkerBalanceRequest(Context context, Map<String, String> params, String token) {
        super(Response.class, IGootaxDriverApi.class);
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // Only printed; the failure does not stop construction and leaves version at 0.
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
        // getLanguage() yields just the language code, for example "en" for an English locale in
        // any region.
        return ((IGootaxDriverApi) getService()).getWorkerBalance(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", "3.16.0", params);
    }
}
