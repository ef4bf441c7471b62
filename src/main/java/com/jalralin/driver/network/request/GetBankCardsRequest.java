/*
 * Fetches the bank card list through a signed call and returns the raw Retrofit Response, leaving
 * body parsing to the caller. All inputs are fixed at construction; callApi only reads them when
 * robospice runs loadDataFromNetwork.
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

public class GetBankCardsRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetBankCardsRequest(Context context, Map<String, String> params, String token) {
        super(Response.class, IGootaxDriverApi.class);
        int version = 0;
        try {
            // Both a missing package and a null context are caught, so this lookup cannot abort
            // construction; version simply stays 0.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        userAgent = "driver/" + version +
                " (android " + Build.VERSION.RELEASE +
                "; " + Build.MANUFACTURER +
                " " + Build.MODEL + ")";

        // Signing happens before the map is stored, and the token is used only here; no field
        // keeps the token itself.
        signature = RequestSigner.sign(params, token);
        this.params = params;
    }

    public Response callApi() throws Exception {
        return ((IGootaxDriverApi) getService()).getBankCards(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", params);
    }
}
