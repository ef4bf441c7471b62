/*
 * Fetches one of two order lists through a signed call and returns the raw Retrofit Response. The
 * constructor signs params and stores orderType; callApi, reached through loadDataFromNetwork,
 * picks the endpoint from orderType and sends the same signature, headers and params to either
 * one.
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

public class GetOrdersListRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;
    private String orderType;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetOrdersListRequest(Context context, Map<String, String> params, String token, String orderType) {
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
        // orderType must be non-null, since callApi calls equals on it and would throw a
        // NullPointerException at send time otherwise.
        this.orderType = orderType;
    }

    public Response callApi() throws Exception {
        // Only the exact, case-sensitive value "free" selects the open list; "Free", "pretime" or
        // any other string falls through to the pretime list.
        if(orderType.equals("free")) {
            return ((IGootaxDriverApi) getService()).getOrdersOpenList(signature, "android", Locale.getDefault().getLanguage(),
                    userAgent, "Keep-Alive", "3.16.0", params);
        }
        else{
            // Both branches pass identical arguments, so only the endpoint differs between them.
            return ((IGootaxDriverApi) getService()).getOrdersPretimeList(signature, "android", Locale.getDefault().getLanguage(),
                    userAgent, "Keep-Alive", "3.16.0", params);
        }
    }
}
