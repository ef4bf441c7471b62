/*
 * Gives subclasses a shared log4j logger and a RoboSpice SpiceManager bound to
 * RetrofitSpiceService, which is started in onStart and asked to stop in onStop.
 */
package com.jalralin.driver.fragments;

import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;
import com.jalralin.driver.network.RetrofitSpiceService;

import org.apache.log4j.Logger;

public class BaseFragment extends Fragment {

    protected Logger logger = Logger.getLogger(BaseFragment.class);

    /**
     * Each fragment instance gets its own manager, and requests should go through it only between
     * onStart and onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(
            RetrofitSpiceService.class);

    @Override
    public void onStart() {
        spiceManager.start(getActivity().getApplicationContext());
        super.onStart();
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    protected Logger getLogger() {
        return logger;
    }

    protected SpiceManager getSpiceManager() {
        return spiceManager;
    }
}
