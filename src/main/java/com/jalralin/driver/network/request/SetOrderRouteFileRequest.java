/*
 * Uploads an order route file as a multipart RoboSpice request. The constructor builds the
 * User-Agent, signs the full parameter map, and pulls order_id, tenant_login and worker_login out
 * of it into fields. When RoboSpice runs the request, callSetOrderRouteFile sends those three
 * values as string parts and the TypedFile as the order_route part. The map itself is never sent.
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
import retrofit.mime.TypedFile;

public class SetOrderRouteFileRequest extends RetrofitSpiceRequest<Response, IGootaxDriverApi> {

    private String userAgent;
    private String signature;
    private Map<String, String> params = new LinkedHashMap<>();
    /**
     * The route upload; it is sent as a file part but is not an input to the signature.
     */
    private TypedFile routeFile;
    private String orderId;
    private String tenantLogin;
    private String workerLogin;

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return callSetOrderRouteFile();
    }

    public SetOrderRouteFileRequest(Context context, Map<String, String> params, String secretKey, TypedFile routeFile) {
        super(Response.class, IGootaxDriverApi.class);

        // Left at 0 when the package lookup throws or context is null, so the User-Agent then
        // reads driver/0.
        int versionCode = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        userAgent = "driver" + "/" + versionCode
                + " (android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";

        // Signs every map entry, although only three of them are transmitted; extra keys affect
        // the signature without reaching the server as parts.
        signature = RequestSigner.sign(params, secretKey);
        this.params = params;
        this.routeFile = routeFile;

        // Map.get returns null for an absent key, so a map without order_id, tenant_login or
        // worker_login leaves the matching part value null.
        this.orderId = params.get("order_id");
        this.tenantLogin = params.get("tenant_login");
        this.workerLogin = params.get("worker_login");
    }

    public Response callSetOrderRouteFile() throws Exception {
        // Logs at debug level only, before every upload, without parameter values.
        Log.d("LOG_REQUEST", "SetOrderRouteFile request");
        // Arguments follow SetOrderRouteFile's declared order: the five headers first, then the
        // three parts, then the file.
        return getService().SetOrderRouteFile(
                signature, "android", Locale.getDefault().getLanguage(), userAgent, "Keep-Alive",
                this.orderId, this.tenantLogin, this.workerLogin, routeFile
        );
    }
}
