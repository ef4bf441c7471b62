/*
 * Fetches the parking list through a signed call and returns the raw Retrofit Response. Everything
 * except the language is fixed in the constructor; callApi, run via loadDataFromNetwork, sends the
 * signature, platform name, language, user agent, a Keep-Alive value and params.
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

public class GetParkingsListRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String userAgent;
    private String signature;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callApi();
    }

    public GetParkingsListRequest(Context context, Map<String, String> params, String token) {
        super(Response.class, IGootaxDriverApi.class);
        int version = 0;
        try {
            // Two chained lookups: the package manager gives this app's PackageInfo, whose
            // versionCode feeds the user agent.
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
    }

    public Response callApi() throws Exception {
        // No literal beyond "android" and "Keep-Alive" is passed; params travels last, after the
        // user agent.
        return ((IGootaxDriverApi) getService()).getParkingsList(signature, "android", Locale.getDefault().getLanguage(),
                userAgent, "Keep-Alive", params);
    }
}
