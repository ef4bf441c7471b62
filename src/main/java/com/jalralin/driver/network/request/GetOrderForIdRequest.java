/*
 * Fetches a single order through a signed call and returns the raw Retrofit Response. The class
 * has no id field, so any order identifier must arrive inside params; the constructor signs that
 * map and callApi sends it.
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

public class GetOrderForIdRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetOrderForIdRequest(Context context, Map<String, String> params, String token) {
        super(Response.class, IGootaxDriverApi.class);
        int version = 0;
        // A lookup failure is only printed; the request is still built, with version 0 in the user
        // agent.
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
        // Apart from params, every argument is either computed in the constructor, read from the
        // default locale, or a literal such as "3.17.0".
        return ((IGootaxDriverApi) getService()).getOrderForId(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", "3.17.0", params);
    }
}
