/*
 * Requests the worker report as a RoboSpice request. The constructor derives the User-Agent from
 * the package versionCode and build fields, then signs the caller's map once with the secret key.
 * loadDataFromNetwork hands the map and signature to getWorkerReport with a fixed version header.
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

public class WorkerReportRequest extends RetrofitSpiceRequest<Response, IGootaxDriverApi> {

    private String userAgent;
    private String signature;
    private Map<String, String> params = new LinkedHashMap<String, String>();

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return callWorkerReport();
    }

    @SuppressWarnings("unchecked")
    public WorkerReportRequest(Context context, Map<String, String> params, String secretKey) {
        super(Response.class, IGootaxDriverApi.class);

        // Remains 0 if the package lookup throws or context is null; the catch only prints the
        // trace.
        int versionCode = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        // For example, versionCode 57 on Android 11 yields "driver/57 (android 11; <manufacturer>
        // <model>)".
        userAgent = "driver" + "/" + versionCode
                + " (android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";

        // Signed once over the map's current entries; the same map object is what gets sent, so
        // changing it afterwards desynchronises body and signature.
        signature = RequestSigner.sign(params, secretKey);
        this.params = params;
    }

    public Response callWorkerReport() throws Exception {
        // Sends "3.16.0" as the version header and reads lang from the default locale at call
        // time.
        return getService().getWorkerReport(signature, "android", Locale.getDefault().getLanguage(), userAgent, "Keep-Alive", "3.16.0", params);
    }
}
