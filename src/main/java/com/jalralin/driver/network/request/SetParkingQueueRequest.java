/*
 * Wraps a signed setParkingQueue call for RoboSpice. The constructor derives a user agent from the
 * package version code and device Build fields, signs the caller's params with the secret and
 * keeps the map. loadDataFromNetwork then sends the signature, "android", the locale language, the
 * user agent, "Keep-Alive" and the params.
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

public class SetParkingQueueRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, userAgent;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callSetParkingQueue();
    }

    public SetParkingQueueRequest(Context context, Map<String, String> params, String secret) {
        super(Response.class, IGootaxDriverApi.class);

        // A missing package or null context leaves the version code at 0 instead of failing.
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

        // Example: version code 20 on Android 8.1 with manufacturer M and model D yields
        // "driver/20 (android 8.1; M D)".
        this.userAgent = "driver/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer +" " + deviceModel + ")";
        // The signature covers params as passed. The map is kept by reference, so later caller
        // changes are sent unsigned.
        this.signature = RequestSigner.sign(params, secret);

        this.params = params;
    }

    public Response callSetParkingQueue() throws Exception {
        // Language is taken from the default locale when the call runs.
        return ((IGootaxDriverApi) getService()).setParkingQueue(
                signature,
                "android",
                Locale.getDefault().getLanguage(),
                userAgent,
                "Keep-Alive",
                params
        );
    }
}
