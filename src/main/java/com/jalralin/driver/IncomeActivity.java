/*
 * Shows driver income in a fragment, inside a themed screen with a toolbar. It takes the service
 * and driver from the App object. If either is absent, it reloads both from the ids saved in
 * PrefsStore, and finishes if that lookup fails. The resolved ids are written back so that the
 * fallback works next time. An extra "type" of "1" opens the weekly view. Without extras,
 * IncomeFragment opens with the service URI, callsign and secret code.
 */
package com.jalralin.driver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;

import com.jalralin.driver.fragments.IncomeFragment;
import com.jalralin.driver.fragments.IncomeWeekFragment;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

public class IncomeActivity extends BaseActivity {

    private Service service;

    private Driver driver;

    private PrefsStore preferences;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        preferences = new PrefsStore(getApplicationContext());
        TypedValue textMainValue = new TypedValue();
        TypedValue textSubscribeValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);

        service = ((App) getApplication()).getService();
        driver = ((App) getApplication()).getDriver();

        // If either object is missing, both are reloaded so that they stay a matching pair.
        if (service == null || driver == null) {
            try {
                // Long.valueOf throws on an absent or non-numeric stored id; the catch below
                // treats that as unrecoverable.
                service = Service.findById(Long.valueOf(preferences.getString("service_id")));
                driver = Driver.findById(Long.valueOf(preferences.getString("driver_id")));
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                // The return stops onCreate before any code dereferences a null service or driver.
                return;
            }
        }

        // The theme is stored as a style resource id in string form and must be applied before
        // setContentView so the layout inflates with it.
        setTheme(Integer.valueOf(preferences.getString("theme")));
        setContentView(R.layout.activity_income);

        // Persisting the ids lets the fallback above restore this screen after the App object has
        // lost them.
        preferences.putString("service_id", String.valueOf(service.getId()));
        preferences.putString("driver_id", String.valueOf(driver.getId()));

        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("  " + getString(R.string.title_toolbar_income));

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment fragment;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Begun for every path, but committed only in the branch without extras; the weekly branch
        // uses its own transaction.
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();

        if(getIntent().getExtras()!=null){
            // With extras present, only type "1" attaches a fragment, and an absent "type" makes
            // equals throw.
            if(getIntent().getExtras().getString("type").equals("1"))
            {
                FragmentTransaction fragmentWeekTransaction;
                fragment = new IncomeWeekFragment();
                fragmentWeekTransaction = fragmentManager.beginTransaction();
                fragmentWeekTransaction.replace(R.id.income_container, fragment);
                fragmentWeekTransaction.commit();
            }
        }

        else{
            // IncomeFragment receives the credentials through arguments rather than through this
            // activity.
            fragment = new IncomeFragment();
            Bundle args = new Bundle();
            args.putString("service", service.getUri());
            args.putString("driver", driver.getCallsign());
            args.putString("driver_code", driver.getSecretCode());
            fragment.setArguments(args);
            fTransaction.replace(R.id.income_container, fragment);
            fTransaction.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Expose the driver and service pair resolved in onCreate.
     */
    public Driver getDriver() {
        return driver;
    }

    public Service getService() {
        return service;
    }

}
