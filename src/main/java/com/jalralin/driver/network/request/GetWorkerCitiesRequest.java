/*
 * Requests the worker city list through a signed call and returns the raw Retrofit Response. The
 * constructor fixes the user agent and signature; callApi, run from loadDataFromNetwork, adds the
 * current language and fixed values before params.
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

public class GetWorkerCitiesRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetWorkerCitiesRequest(Context context, Map<String, String> params, String token) {
        // Result type Response means listeners receive the HTTP response as is and must parse its
        // body themselves.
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
        // The caller's map is stored by reference, so it should not be changed after construction
        // if it is to match the signature.
        this.params = params;
    }

    public Response callApi() throws Exception {
        // The "3.16.0" literal stays fixed whatever versionCode the user agent carries.
        return ((IGootaxDriverApi) getService()).getWorkerCities(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", "3.16.0", params);
    }
}
