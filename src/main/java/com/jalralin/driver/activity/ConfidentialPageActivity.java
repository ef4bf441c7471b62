/*
 * Shows the service's privacy policy page in a WebView. onCreate applies the stored theme, builds
 * the toolbar, registers with EventBus and sends GetConfidentialPageRequest with the service's
 * tenant login, the driver's callsign and the driver's secret code. The reply is handled in
 * onEvent, which either loads the page's HTML or shows an error toast, and onDestroy ends the
 * EventBus registration.
 */
package com.jalralin.driver.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.jalralin.driver.BaseActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.events.PageEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.PageListener;
import com.jalralin.driver.network.request.GetConfidentialPageRequest;
import com.jalralin.driver.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The service's privacy policy page (get_confidential_page), opened from the profile where
 * show_driver_privacy_policy is "1". The current service is the one stored as "service_id".
 */
public class ConfidentialPageActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsStore prefs = new PrefsStore(this);
        // The theme has to be set before setContentView so the layout inflates with it;
        // Integer.valueOf throws if the stored "theme" value is missing or not a number.
        setTheme(Integer.valueOf(prefs.getString("theme")));
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getString(R.string.confidential_title));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.webview_card);

        // Registering before the request is sent means a reply that is posted quickly still
        // reaches onEvent.
        EventBus.getDefault().register(this);
        Service service = Service.findById(Long.valueOf(prefs.getString("service_id")));
        Driver driver = service.getDriver();
        // LinkedHashMap keeps insertion order, so the parameters go out as tenant_login and then
        // worker_login.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());
        getSpiceManager().execute(new GetConfidentialPageRequest(getApplicationContext(), params, driver.getSecretCode()), new PageListener());
    }

    @Subscribe
    public void onEvent(PageEvent event) {
        // Only the exact, case-sensitive status "OK" loads the page; any other status shows the
        // toast.
        if (event.getStatus().equals("OK")) {
            webView.loadDataWithBaseURL(null, event.getPage(), "text/html", "UTF-8", null);
        } else {
            ToastUtils.show(getApplicationContext(), getString(R.string.error_click));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops later events from reaching an activity that
        // is already destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
