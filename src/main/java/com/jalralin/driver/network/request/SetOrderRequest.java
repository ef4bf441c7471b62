/*
 * Sends one of two signed order calls, chosen by the action string. The constructor builds the
 * user agent and signs according to action, and setOrder dispatches on the same stored action to
 * setOrderRawCalc or setOrderRoute. Both calls pass the full params map. Only two action values
 * are handled by both switches.
 */
package com.jalralin.driver.network.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.jalralin.driver.helper.RequestSigner;
import com.jalralin.driver.network.interfaces.IGootaxDriverApi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.client.Response;

public class SetOrderRequest extends RetrofitSpiceRequest {

    private Map<String, String> params = new LinkedHashMap<>();
    private String signature, userAgent, action;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return setOrder();
    }

    /**
     * A null action makes the switch below throw NullPointerException, since switching on a String
     * requires a non-null value.
     */
    public SetOrderRequest(Context context, Map<String, String> params, String secret, String action) {
        super(Response.class, IGootaxDriverApi.class);

        // Stays 0 when the package lookup fails, so construction continues.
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

        // Example: version code 5 on Android 13 with manufacturer M and model D gives "driver/5
        // (android 13; M D)".
        userAgent = "driver/" + versionCode + " (android " + androidVer + "; " + deviceManufacturer + " " + deviceModel + ")";

        switch (action){
            case "set_order_raw_calc":
                Log.d("LOG_REQUEST", "set_order_raw_calc");
                // The raw calculation signs the caller's full params map.
                this.signature = RequestSigner.sign(params, secret);
                break;

            case "set_order_route":
                // the route request is signed over an empty parameter set
                Log.d("LOG_REQUEST", "set_order_route");
                this.signature = RequestSigner.sign(new LinkedHashMap<String, String>(), secret);
                break;
        }

        // params and action are stored after signing; any action other than the two cases leaves
        // signature null.
        this.params = params;
        this.action = action;
    }

    public Response setOrder() throws Exception {

        Response response = null;

        // This uses the action stored by the constructor, so the call chosen always matches the
        // way the signature was made.
        switch (action){
            case "set_order_raw_calc":
                response = ((IGootaxDriverApi) getService()).setOrderRawCalc(
                        signature,
                        "android",
                        Locale.getDefault().getLanguage(),
                        userAgent,
                        "Keep-Alive",
                        params
                );
                break;

            case "set_order_route":
                // Even though its signature covers no entries, the route call still sends the full
                // params map.
                response = ((IGootaxDriverApi) getService()).setOrderRoute(
                        signature,
                        "android",
                        Locale.getDefault().getLanguage(),
                        userAgent,
                        "Keep-Alive",
                        params
                );
                break;
        }

        // Stays null when action matched neither case, so the request then yields a null Response.
        return response;
    }
}
