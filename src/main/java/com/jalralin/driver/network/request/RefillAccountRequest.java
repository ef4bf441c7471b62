/*
 * Sends the refill account call as a RoboSpice request. The constructor builds a User-Agent from
 * the installed package's versionCode and device build fields, signs the parameter map once with
 * RequestSigner, and stores the caller's requestId. When RoboSpice runs the request,
 * loadDataFromNetwork sends all of it through refillAccount.
 */
package com.jalralin.driver.network.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.jalralin.driver.helper.RequestSigner;
import com.jalralin.driver.network.interfaces.IGootaxDriverApi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.client.Response;

public class RefillAccountRequest extends RetrofitSpiceRequest<Response, IGootaxDriverApi> {

    private String userAgent;
    private String signature;
    /**
     * Passed through unchanged as the Request-Id header.
     */
    private String requestId;
    private Map<String, String> params = new LinkedHashMap<String, String>();

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return callRefillAccount();
    }

    @SuppressWarnings("unchecked")
    public RefillAccountRequest(Context context, Map<String, String> params, String secretKey, String requestId) {
        super(Response.class, IGootaxDriverApi.class);

        // Stays 0 when the package lookup fails or context is null, because the catch also covers
        // NullPointerException. The User-Agent then begins with driver/0.
        int versionCode = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        userAgent = "driver" + "/" + versionCode
                + " (android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";

        // The signature is computed once, here. params is then kept by reference, so any entry the
        // caller changes later is sent but was not covered by this signature.
        signature = RequestSigner.sign(params, secretKey);
        this.params = params;
        this.requestId = requestId;
    }

    public Response callRefillAccount() throws Exception {
        // Arguments follow refillAccount's declared order, with Request-Id before Connection. The
        // lang header comes from the default locale when the request is sent, not when it was
        // built.
        return getService().refillAccount(signature, "android", Locale.getDefault().getLanguage(), userAgent, requestId, "Keep-Alive", params);
    }
}
