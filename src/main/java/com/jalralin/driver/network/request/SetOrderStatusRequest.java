/*
 * Sends an order status change as a RoboSpice request. The constructor builds a User-Agent from
 * versionCode and device data, signs the parameter map once, and keeps the caller's requestId.
 * loadDataFromNetwork then calls setOrderStatus with those values, the current locale language and
 * a fixed version literal.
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

public class SetOrderStatusRequest extends RetrofitSpiceRequest<Response, IGootaxDriverApi> {

    private String userAgent;
    private String signature;
    private String requestId;
    private Map<String, String> params = new LinkedHashMap<String, String>();

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return callSetOrderStatus();
    }

    @SuppressWarnings("unchecked")
    public SetOrderStatusRequest(Context context, Map<String, String> params, String secretKey, String requestId) {
        super(Response.class, IGootaxDriverApi.class);

        // Stays 0 on a failed package lookup or a null context, since both exceptions are caught
        // and only printed.
        int versionCode = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        userAgent = "driver" + "/" + versionCode
                + " (android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";

        // The signature is fixed at this point. The map is stored by reference, so later edits by
        // the caller are sent without being covered by it.
        signature = RequestSigner.sign(params, secretKey);
        this.params = params;
        this.requestId = requestId;
    }

    public Response callSetOrderStatus() throws Exception {
        // Unlike refillAccount, this endpoint takes Connection before Request-Id, so "Keep-Alive"
        // precedes requestId here, and "3.12.0" fills the trailing version header.
        return getService().setOrderStatus(signature, "android", Locale.getDefault().getLanguage(), userAgent, "Keep-Alive", requestId, "3.12.0", params);
    }
}
