/*
 * RoboSpice service that registers the driver API interface when it is created and supplies the
 * base URL that every request through that interface is sent to.
 */
package com.jalralin.driver.network;

import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;
import com.jalralin.driver.network.interfaces.IGootaxDriverApi;

public class RetrofitSpiceService extends RetrofitGsonSpiceService {

    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(IGootaxDriverApi.class);
    }

    @Override
    protected String getServerUrl() {
        return "https://driver-api.example:8088";
    }

}
