/*
 * Builds a RoboSpice request that sends login credentials to the authWorker API method. The
 * constructor reads the stored device_token from PrefsStore and puts it, with the tenant login,
 * worker login and password, into an insertion-ordered map. loadDataFromNetwork passes that map to
 * the Retrofit service.
 */
package com.jalralin.driver.network.request;

import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.network.interfaces.IGootaxDriverApi;

import java.util.LinkedHashMap;
import java.util.Map;

import retrofit.client.Response;

public class AuthWorkerRequest extends RetrofitSpiceRequest {

    /**
     * LinkedHashMap keeps entries in put order, so device_token comes first.
     */
    private Map<String, String> params = new LinkedHashMap<>();

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return callAuthWorker();
    }

    public AuthWorkerRequest(Context context, String tenant_login, String worker_login, String worker_password) {
        super(Response.class, IGootaxDriverApi.class);

        PrefsStore store = new PrefsStore(context);
        String device_token = store.getString("device_token");

        params.put("device_token", device_token);
        params.put("tenant_login", tenant_login);
        params.put("worker_login", worker_login);
        params.put("worker_password", worker_password);
    }

    public Response callAuthWorker() throws Exception {
        return ((IGootaxDriverApi) getService()).authWorker(params);
    }
}
