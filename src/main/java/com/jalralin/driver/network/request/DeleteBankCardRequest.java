/*
 * Deletes one bank card by id through a signed call and returns the raw Retrofit Response. The
 * constructor prepares every field up front, so callApi, run through loadDataFromNetwork, only
 * reads that state and sends it.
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

public class DeleteBankCardRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;
    private String cardId;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public DeleteBankCardRequest(Context context, Map<String, String> params, String token, String cardId) {
        // Response.class keeps the result unparsed for the caller to read; the interface class
        // decides which Retrofit proxy getService() supplies.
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

        // Signed from params as they stand now; the same map is kept, not copied, so later edits
        // to it change what is sent but not the signature.
        signature = RequestSigner.sign(params, token);
        this.params = params;
        this.cardId = cardId;
    }

    public Response callApi() throws Exception {
        return ((IGootaxDriverApi) getService()).deleteBankCard(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, cardId, "Keep-Alive", params);
    }
}
