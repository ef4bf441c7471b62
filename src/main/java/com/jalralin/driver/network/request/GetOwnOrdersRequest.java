/*
 * Requests the own-orders list through a signed call and returns the raw Retrofit Response. The
 * constructor builds the user agent and signature; loadDataFromNetwork forwards to callApi, which
 * adds the language and fixed values.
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

public class GetOwnOrdersRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetOwnOrdersRequest(Context context, Map<String, String> params, String token) {
        super(Response.class, IGootaxDriverApi.class);
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        // Build fields are read from the device at construction, giving for example driver/42
        // (android <release>; <manufacturer> <model>).
        userAgent = "driver/" + version +
                " (android " + Build.VERSION.RELEASE +
                "; " + Build.MANUFACTURER +
                " " + Build.MODEL + ")";

        signature = RequestSigner.sign(params, token);
        // This replaces the empty LinkedHashMap from the field initializer with the caller's map
        // itself, so the object holds no copy of it.
        this.params = params;
    }

    public Response callApi() throws Exception {
        return ((IGootaxDriverApi) getService()).getOwnOrders(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", "3.14.0", params);
    }
}
