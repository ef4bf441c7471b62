/*
 * Sends a car mileage update as a RoboSpice request. The constructor derives the User-Agent from
 * the package versionCode and the device build. It also signs the caller's map once with the
 * secret key. loadDataFromNetwork later passes that map and the signature to setCarMileage,
 * together with a fixed version header.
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

public class SetCarMileageRequest extends RetrofitSpiceRequest<Response, IGootaxDriverApi> {

    private String userAgent;
    private String signature;
    private Map<String, String> params = new LinkedHashMap<String, String>();

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return callSetCarMileage();
    }

    @SuppressWarnings("unchecked")
    public SetCarMileageRequest(Context context, Map<String, String> params, String secretKey) {
        super(Response.class, IGootaxDriverApi.class);

        // Falls back to 0 if the package cannot be found or context is null; the request is still
        // built and sent.
        int versionCode = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        // For versionCode 57 on Android 11 this gives "driver/57 (android 11; <manufacturer>
        // <model>)".
        userAgent = "driver" + "/" + versionCode
                + " (android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";

        // Signed over the map as it is now; later changes to the same map object reach the server
        // unsigned.
        signature = RequestSigner.sign(params, secretKey);
        this.params = params;
    }

    public Response callSetCarMileage() throws Exception {
        // The version header is the literal "3.32.0", unrelated to the versionCode in the
        // User-Agent.
        return getService().setCarMileage(signature, "android", Locale.getDefault().getLanguage(), userAgent, "Keep-Alive", "3.32.0", params);
    }
}
