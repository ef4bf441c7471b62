/*
 * Sends a signed end-work call and returns the raw Retrofit Response. The constructor derives the
 * user agent and signature from context, params and token; callApi, reached through
 * loadDataFromNetwork, passes them along with fixed header values.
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

public class EndWorkRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public EndWorkRequest(Context context, Map<String, String> params, String token) {
        super(Response.class, IGootaxDriverApi.class);
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        // For versionCode 42 this yields "driver/42 (android " followed by the release, "; ", the
        // manufacturer, a space, the model and ")".
        userAgent = "driver/" + version +
                " (android " + Build.VERSION.RELEASE +
                "; " + Build.MANUFACTURER +
                " " + Build.MODEL + ")";

        signature = RequestSigner.sign(params, token);
        this.params = params;
    }

    public Response callApi() throws Exception {
        // The "3.32.0" literal is fixed in code and does not follow the versionCode used in the
        // user agent.
        return ((IGootaxDriverApi) getService()).endWork(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", "3.32.0", params);
    }
}
