/*
 * Requests the worker profile through a signed call and returns the raw Retrofit Response. All
 * state is set in the constructor; callApi, reached from loadDataFromNetwork, sends the stored
 * signature, user agent and params with the language read at call time.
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

public class GetWorkerProfileRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    /**
     * Built once from the app versionCode and static Build fields, and sent unchanged on every
     * call.
     */
    private String userAgent;
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetWorkerProfileRequest(Context context, Map<String, String> params, String token) {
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

        // Depends on params and token at this moment; the token is not stored, so a new instance
        // is needed to sign with a different token.
        signature = RequestSigner.sign(params, token);
        this.params = params;
    }

    public Response callApi() throws Exception {
        // The fixed "3.32.0" and "Keep-Alive" values sit between the user agent and params in the
        // argument list.
        return ((IGootaxDriverApi) getService()).getWorkerProfile(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", "3.32.0", params);
    }
}
