/*
 * Fetches the profit bank card list through a signed call and returns the raw Retrofit Response.
 * The constructor turns context, params and token into the user agent and signature; callApi,
 * reached from loadDataFromNetwork, sends them unchanged.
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

public class GetProfitBankCardsRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetProfitBankCardsRequest(Context context, Map<String, String> params, String token) {
        super(Response.class, IGootaxDriverApi.class);
        int version = 0;
        try {
            // A null context throws NullPointerException before the lookup, and a missing package
            // throws NameNotFoundException; both are caught and leave version at 0.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        userAgent = "driver/" + version +
                " (android " + Build.VERSION.RELEASE +
                "; " + Build.MANUFACTURER +
                " " + Build.MODEL + ")";

        // The token is consumed here and not stored, so the request cannot be re-signed after
        // construction.
        signature = RequestSigner.sign(params, token);
        this.params = params;
    }

    public Response callApi() throws Exception {
        return ((IGootaxDriverApi) getService()).getProfitBankCards(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", params);
    }
}
