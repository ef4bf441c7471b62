/*
 * Wraps a signed updateOrderCost call for RoboSpice. The constructor derives a user agent from the
 * version code and Build fields, signs params with the secret, and stores params and the order id.
 * loadDataFromNetwork passes signature, "android", the locale language, the user agent,
 * "Keep-Alive", the order id, a literal string and params.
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

public class UpdateOrderCostRequest extends RetrofitSpiceRequest {


    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, orderId, userAgent;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callUpdateOrderCost();
    }

    public UpdateOrderCostRequest(Context context, Map<String, String> params, String secret, String orderId) {
        super(Response.class, IGootaxDriverApi.class);

        // Stays 0 when the package lookup throws, so construction proceeds.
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

        // Example: version code 4 on Android 12 with manufacturer M and model D gives "driver/4
        // (android 12; M D)".
        this.userAgent = "driver/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer + " " + deviceModel + ")";
        // orderId is not added to params, so it is signed only if the caller also put it in the
        // map. Later edits to the shared map are sent but not signed.
        this.signature = RequestSigner.sign(params, secret);

        this.params = params;
        this.orderId = orderId;

    }

    public Response callUpdateOrderCost() throws Exception {
        // The order id is its own argument, and the language is read at call time.
        return ((IGootaxDriverApi) getService()).updateOrderCost(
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
