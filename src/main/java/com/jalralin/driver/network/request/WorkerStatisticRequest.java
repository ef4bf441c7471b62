/*
 * Requests worker statistics as a RoboSpice request. The constructor builds the User-Agent from
 * the installed versionCode and device build strings, then signs the caller's parameter map once.
 * loadDataFromNetwork sends that map with the signature through getWorkerStatistic, adding a fixed
 * version header.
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

public class WorkerStatisticRequest extends RetrofitSpiceRequest<Response, IGootaxDriverApi> {

    private String userAgent;
    private String signature;
    private Map<String, String> params = new LinkedHashMap<String, String>();

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return callWorkerStatistic();
    }

    @SuppressWarnings("unchecked")
    public WorkerStatisticRequest(Context context, Map<String, String> params, String secretKey) {
        super(Response.class, IGootaxDriverApi.class);

        // Defaults to 0 when the package is not found or context is null, giving a User-Agent that
        // starts with driver/0.
        int versionCode = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        userAgent = "driver" + "/" + versionCode
                + " (android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";

        // The signature covers the map at construction only; params keeps the caller's object, so
        // later modifications are sent but not signed.
        signature = RequestSigner.sign(params, secretKey);
        this.params = params;
    }

    public Response callWorkerStatistic() throws Exception {
        // Same header values and order as WorkerReportRequest, including the "3.16.0" version
        // literal; only the endpoint differs.
        return getService().getWorkerStatistic(signature, "android", Locale.getDefault().getLanguage(), userAgent, "Keep-Alive", "3.16.0", params);
    }
}
