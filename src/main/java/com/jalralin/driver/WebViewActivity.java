/*
 * Runs the add-a-bank-card flow in a WebView. onCreate registers with EventBus, builds the
 * toolbar, WebView and progress dialogs, then sends CreateBankCardRequest with the service's
 * tenant and the driver's callsign. A CardSessionEvent with status OK stores the order id and
 * loads the returned page; any other status ends the activity. If a loaded URL contains
 * payment_success or errors, back sends CheckBankCardRequest, and the CardCheckResultEvent sets
 * the result and finishes. Otherwise back returns a result_success_null result at once.
 */
package com.jalralin.driver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalralin.driver.events.CardSessionEvent;
import com.jalralin.driver.events.CardCheckResultEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.BankCardListener;
import com.jalralin.driver.network.callbacks.CreateBankCardListener;
import com.jalralin.driver.network.request.CheckBankCardRequest;
import com.jalralin.driver.network.request.CreateBankCardRequest;
import com.jalralin.driver.util.ToastUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WebViewActivity extends BaseActivity {
	// ----------------------------FIELDS--------------------------------------------------

	private ProgressDialog loadingDialog;
	private ProgressDialog checkDialog;
	private WebView webView;
	private PrefsStore prefs;
	private Service service;
	private Driver driver;
	/**
	 * Set by onPageStarted and never cleared; it decides between the server check and an immediate
	 * return in onBackPressed.
	 */
	private boolean paymentSucceeded;
	private String orderId = "";

	// ----------------------------ACTIVITY-LIFECYCLE--------------------------------------------------

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new PrefsStore(getApplicationContext());
		// The theme goes before setContentView, and the preference must hold a style resource id
		// as digits.
		setTheme(Integer.valueOf(prefs.getString("theme")));

		setContentView(R.layout.activity_webview);
		setTitle(R.string.activities_WebViewActivity_title);

		// Registered before any request is sent so the response events can reach this activity;
		// onDestroy unregisters it.
		EventBus.getDefault().register(this);

		setupToolbar();
		setupWebView();
		// setupWebView must run first, because it creates the WebView and loadingDialog that
		// onEvent(CardSessionEvent) uses.
		startCardRequest();
	}

	// ----------------------------PRIVATE-METHODS--------------------------------------------------

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("  " + getString(R.string.add_card));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void setupWebView() {
		WebChromeClient webChromeClient = new WebChromeClient();
		WebViewClient webViewClient = new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				if(loadingDialog != null) {
					loadingDialog.cancel();
				}
			}

			@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Both success and error pages set the flag, so either outcome is confirmed
				// through the server check on back.
				if(url.contains("payment_success") || url.contains("errors")) {
					paymentSucceeded = true;
				}
			}
		};

		webView = findViewById(R.id.webview_card);

		if(webView != null) {
			webView.setWebViewClient(webViewClient);
			webView.setWebChromeClient(webChromeClient);
			webView.getSettings().setJavaScriptEnabled(true);
		}

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.activities_CardActivity_text_load));
		// Shown at once to cover the session request; either the session event or the first
		// finished page closes it.
		loadingDialog.show();

		checkDialog = new ProgressDialog(this);
		checkDialog.setMessage(getString(R.string.activities_CardActivity_check_text_load));
	}

	private void startCardRequest() {
		service = Service.findById(getIntent().getExtras().getLong("service_id"));
		driver = service.getDriver();

		Map<String, String> map = new LinkedHashMap<>();
		map.put("tenant_login", service.getUri());
		map.put("worker_login", driver.getCallsign());

		// Each request gets a fresh random transaction id, and the LinkedHashMap keeps the
		// parameters in insertion order.
		UUID trxId = UUID.randomUUID();
		getSpiceManager().execute(new CreateBankCardRequest(getApplicationContext(), map, driver.getSecretCode(), trxId.toString()),
				new CreateBankCardListener());
	}

	// ----------------------------EVENT-LISTENERS--------------------------------------------------

	@Subscribe public void onEvent(CardSessionEvent event) {
		loadingDialog.dismiss();
		if(event.getStatus().equals("OK")) {
			orderId = event.getOrderId();
			String url = event.getUrl();

			// An empty URL leaves a blank WebView open with the progress dialog already gone.
			if(!url.isEmpty()) {
				webView.loadUrl(url);
			}
		} else {
			// Result code 0 equals RESULT_CANCELED.
			setResult(0, new Intent());
			finish();
		}
	}

	@Subscribe public void onEvent(CardCheckResultEvent event) {
		Intent intent = new Intent();
		// OK and REQUEST_PROCESSING both return RESULT_OK with the result_success_card type, the
		// latter with a wait toast. Any other text is shown to the user and returns
		// RESULT_CANCELED.
		if(event.getText().equals("OK")) {
			intent.putExtra("card_activity.result_success_type", "card_activity.result_success_card");
			setResult(RESULT_OK, intent);
		} else if(event.getText().equals("REQUEST_PROCESSING")) {
			ToastUtils.show(getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_wait));
			intent.putExtra("card_activity.result_success_type", "card_activity.result_success_card");
			setResult(RESULT_OK, intent);
		} else {
			ToastUtils.show(getApplicationContext(), event.getText());
			setResult(RESULT_CANCELED, intent);
		}
		checkDialog.cancel();
		ToastUtils.show(this, "END_CHECK");
		finish();
	}

	// ----------------------------OVERRIDE-METHODS--------------------------------------------------

	@Override public void onBackPressed() {
		// The check uses the order id from the session event. The activity stays open with
		// checkDialog showing until CardCheckResultEvent finishes it.
		if(paymentSucceeded) {
			checkDialog.show();

			Map<String, String> map = new LinkedHashMap<>();
			map.put("order_id", orderId);
			map.put("tenant_login", service.getUri());
			map.put("worker_login", driver.getCallsign());

			UUID trxId = UUID.randomUUID();
			getSpiceManager().execute(new CheckBankCardRequest(this, map, driver.getSecretCode(), trxId.toString()),
					new BankCardListener());
		} else {
			Intent intent = new Intent();
			intent.putExtra("card_activity.result_success_type", "card_activity.result_success_null");
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				// The up arrow shares the back logic, including the server check.
				onBackPressed();
				break;
			default:
				bRet = super.onOptionsItemSelected(item);
				break;
		}

		return bRet;
	}

	@Override protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Dialogs still showing are dismissed so they don't outlive the destroyed activity's
		// window.
		if(checkDialog != null && checkDialog.isShowing()) {
			checkDialog.dismiss();
		}
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}
}
