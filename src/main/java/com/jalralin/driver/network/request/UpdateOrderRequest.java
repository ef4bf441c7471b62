/*
 * Wraps a signed updateOrder call for RoboSpice. Construction builds a user agent from the version
 * code and device Build values, signs params with the secret through RequestSigner, and keeps
 * params and the order id. When run, the service receives signature, "android", the locale
 * language, the user agent, "Keep-Alive", the order id, a literal string and params.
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

public class UpdateOrderRequest extends RetrofitSpiceRequest {


    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, orderId, userAgent;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callUpdateOrder();
    }

    public UpdateOrderRequest(Context context, Map<String, String> params, String secret, String orderId) {
        super(Response.class, IGootaxDriverApi.class);

        // Remains 0 if the lookup fails, so the request is still created.
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        String androidVer = Build.VERSION.RELEASE;
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;

        // Example: version code 6 on Android 11 with manufacturer M and model D produces "driver/6
        // (android 11; M D)".
        this.userAgent = "driver/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer + " " + deviceModel + ")";
        // The signed map excludes orderId unless the caller included it. Because the map reference
        // is shared, entries added afterwards travel unsigned.
        this.signature = RequestSigner.sign(params, secret);

        this.params = params;
        this.orderId = orderId;

    }

    public Response callUpdateOrder() throws Exception {
        // The language is taken from the default locale when this call runs.
        return ((IGootaxDriverApi) getService()).updateOrder(
                signature,
                "android",
                Locale.getDefault().getLanguage(),
                userAgent,
                "Keep-Alive",
                orderId,
                "3.3.0",
                params
        );
    }
}
