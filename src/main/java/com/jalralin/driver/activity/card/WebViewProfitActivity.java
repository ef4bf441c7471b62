/*
 * Runs the add-card form for the service in the "service_id" extra inside a WebView and reports
 * the outcome to the caller. On create it requests a card session, and the CardSessionEvent
 * handler either loads the returned URL or ends with RESULT_CANCELED. A page whose URL contains
 * "payment_success" or "errors" marks the form as finished. Back then fetches the card list, and
 * onEvent(BankCardsEvent) returns RESULT_OK with result_success_card when any card is listed. Back
 * before that returns RESULT_OK with result_success_null, which both callers treat as nothing
 * added.
 */
package com.jalralin.driver.activity.card;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalralin.driver.BaseActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.events.BankCardsEvent;
import com.jalralin.driver.events.CardSessionEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.BankCardsListener;
import com.jalralin.driver.network.callbacks.CreateBankCardListener;
import com.jalralin.driver.network.request.CreateProfitBankCardRequest;
import com.jalralin.driver.network.request.GetProfitBankCardsRequest;
import com.jalralin.driver.util.ToastUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WebViewProfitActivity extends BaseActivity {

    // Views
    private WebView webView;

    // Dialogs
    private ProgressDialog loadingDialog, checkDialog;

    // Data
    private Service service;
    private Driver driver;

    // Prefs
    private PrefsStore prefs;

    /**
     * Set once a page URL contains "payment_success" or "errors" and never reset; it decides
     * whether back checks the card list or leaves at once.
     */
    private boolean paymentFinished;
    /**
     * Order id from the card session; empty until the session answer arrives.
     */
    private String pendingOrderId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(getApplicationContext());
        // The stored theme is applied before setContentView, as in the other card screens.
        setTheme(Integer.valueOf(prefs.getString("theme")));
        setContentView(R.layout.activity_webview);

        // Set title
        setTitle(R.string.activities_WebViewActivity_title);

        // Registered before the session request so that its answer is received; unregistered only
        // in onDestroy.
        EventBus.getDefault().register(this);

        setupToolbar();

        // setupWebView must run before requestCardUrl, because the session handler closes
        // loadingDialog and loads into webView.
        setupWebView();

        requestCardUrl();
    }

    private void setupToolbar() {
        android.support.v7.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        String title = "  " + getString(R.string.add_card);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupWebView() {
        WebChromeClient webChromeClient = new WebChromeClient();
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Every finished page closes the loading dialog, so it also goes away after
                // redirects within the form.
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favIcon) {

                // A plain substring test on each page start: any URL containing either text,
                // whether a success or an error page, counts as finished.
                if (url.contains("payment_success") || url.contains("errors")) {
                    paymentFinished = true;
                }
            }
        };

        webView = findViewById(R.id.webview_card);
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(webChromeClient);
            webView.getSettings().setJavaScriptEnabled(true);
        }

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.activities_CardActivity_text_load));
        // Shown at once and kept until the session answer or the first finished page closes it.
        loadingDialog.show();

        checkDialog = new ProgressDialog(this);
        checkDialog.setMessage(getString(R.string.activities_CardActivity_check_text_load));
    }

    private void requestCardUrl() {
        Bundle bundle = getIntent().getExtras();
        // service and driver are assigned here rather than directly in onCreate, so
        // onBackPressed's card check depends on this having run; it has, since paymentFinished can
        // only be set after the form loads.
        service = Service.findById(bundle.getLong("service_id"));
        driver = service.getDriver();

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());

        UUID uuid = UUID.randomUUID();

        getSpiceManager().execute(new CreateProfitBankCardRequest(getApplicationContext(), params, driver.getSecretCode(), uuid.toString()), new CreateBankCardListener());
    }

    @Subscribe
    public void onEvent(CardSessionEvent event) {
        loadingDialog.dismiss();
        // A non-OK session ends the screen with RESULT_CANCELED, which both callers show as an
        // add-card error.
        if (event.getStatus().equals("OK")) {
            pendingOrderId = event.getOrderId();
            String formUrl = event.getUrl();

            // An OK answer with an empty URL loads nothing and leaves a blank page until back is
            // pressed.
            if (!formUrl.isEmpty()) {
                // Load url in webview
                webView.loadUrl(formUrl);
            }
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Subscribe
    public void onEvent(BankCardsEvent event) {
        Intent resultIntent = new Intent();

        // Any non-empty list counts as success, including cards that existed before this form was
        // used.
        if (event.getStatus().equals("OK") && event.getCards().size() > 0) {
            resultIntent.putExtra("card_activity.result_success_type", "card_activity.result_success_card");
            setResult(RESULT_OK, resultIntent);
        }
        else {
            // The failing status text itself is shown before the result is set to cancelled.
            ToastUtils.showToast(getApplicationContext(), event.getStatus());
            setResult(RESULT_CANCELED, resultIntent);
        }
        checkDialog.cancel();
        ToastUtils.showToast(this, "END_CHECK");
        // The screen closes on this event whatever the outcome; back only starts the check.
        finish();
    }

    @Override
    public void onBackPressed() {

        if (paymentFinished) {
            // Back does not finish in this branch: the dialog stays while the card list is
            // fetched, and onEvent(BankCardsEvent) sets the result and closes the screen.
            checkDialog.show();

            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("tenant_login", service.getUri());
            params.put("worker_login", driver.getCallsign());

            getSpiceManager().execute(new GetProfitBankCardsRequest(this, params, driver.getSecretCode()), new BankCardsListener());
        }
        else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("card_activity.result_success_type", "card_activity.result_success_null");
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow runs the same back logic, including the card check.
                onBackPressed();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (checkDialog != null && checkDialog.isShowing()) {
            checkDialog.dismiss();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
