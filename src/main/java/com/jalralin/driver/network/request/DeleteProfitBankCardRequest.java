/*
 * Deletes one profit bank card by id through a signed call and returns the raw Retrofit Response.
 * All preparation happens once in the constructor; robospice later calls loadDataFromNetwork,
 * which goes straight to callApi.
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

public class DeleteProfitBankCardRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;
    private String cardId;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public DeleteProfitBankCardRequest(Context context, Map<String, String> params, String token, String cardId) {
        super(Response.class, IGootaxDriverApi.class);
        int version = 0;
        try {
            // If the package lookup fails or context is null, the caught exception leaves version
            // at 0, so the user agent starts with driver/0.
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
        this.cardId = cardId;
    }

    public Response callApi() throws Exception {
        // The language is read here, at send time, so a locale change after construction still
        // takes effect; cardId is passed just before the fixed Keep-Alive value.
        return ((IGootaxDriverApi) getService()).deleteProfitBankCard(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, cardId, "Keep-Alive", params);
    }
}
