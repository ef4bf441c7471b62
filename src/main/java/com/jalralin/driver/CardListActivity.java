/*
 * Shows the bank cards saved for one driver of a service and lets the driver pick, add or delete a
 * card. onCreate resolves the service and driver, registers for EventBus events and calls
 * loadCards. Server replies come back as events, and the onEvent methods handle them by refreshing
 * the list or showing a message. On API levels above 19, adding a card opens WebViewActivity; on
 * older ones it creates a card session whose URL opens in a browser tab, after which onResume
 * checks the pending order. The chosen card's PAN, or an empty string on back, goes back to the
 * caller as the "pan" extra.
 */
package com.jalralin.driver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.jalralin.driver.adapters.DetailListSwipeAdapter;
import com.jalralin.driver.events.BankCardsEvent;
import com.jalralin.driver.events.CardSessionEvent;
import com.jalralin.driver.events.NoticeEvent;
import com.jalralin.driver.events.CardCheckResultEvent;
import com.jalralin.driver.events.DeleteCardEvent;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.BankCardListener;
import com.jalralin.driver.network.callbacks.BankCardsListener;
import com.jalralin.driver.network.callbacks.CreateBankCardListener;
import com.jalralin.driver.network.callbacks.DeleteBankCardListener;
import com.jalralin.driver.network.request.CheckBankCardRequest;
import com.jalralin.driver.network.request.CreateBankCardRequest;
import com.jalralin.driver.network.request.DeleteBankCardRequest;
import com.jalralin.driver.network.request.GetBankCardsRequest;
import com.jalralin.driver.util.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CardListActivity extends BaseActivity {

    private PrefsStore preferences;

    private TypedValue textMainValue;
    private TypedValue textSubscribeValue;

    /**
     * Card PANs shown in the list; each BankCardsEvent replaces them and hands them to a new
     * adapter.
     */
    private List<String> cards;

    private DetailListSwipeAdapter adapter;
    private ListView cardsList;
    private FloatingActionButton addButton;

    private Driver driver;
    private Service service;

    /**
     * Null until the first create or delete request shows it.
     */
    private ProgressDialog progressDialog;
    /**
     * Shown while onResume checks a pending card order, and dismissed by the CardCheckResultEvent
     * handler.
     */
    private ProgressDialog loadingDialog;

    /**
     * Order id of a card session opened in the browser on API level 19 or lower. While it is
     * non-null, every onResume asks the server for that order's result. It is cleared once the
     * result is OK or REQUEST_PROCESSING.
     */
    private String orderId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new PrefsStore(this);
        // The theme id is stored as a string, so it must parse as an integer. It is applied before
        // setContentView so the layout inflates with that theme.
        setTheme(Integer.valueOf(preferences.getString("theme")));
        setContentView(R.layout.activity_cardlist);

        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();

        // Resolves the theme's main and secondary text colours; their data fields are passed to
        // the list adapter.
        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);

        // The launching intent must carry a service_id extra, and the driver is taken from that
        // service.
        service = Service.findById(getIntent().getExtras().getLong("service_id"));
        driver = service.getDriver();

        cards = new ArrayList<>();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.activities_CardActivity_check_text_load));

        // Registered here and unregistered in onDestroy, so replies are handled for the whole life
        // of the activity, including while another activity is on top.
        EventBus.getDefault().register(this);

        setupToolbar();
        setupViews();

        // The list is filled later, when the BankCardsEvent handler runs.
        loadCards();
    }

    /**
     * Requests the card list for this service's URI and the driver's callsign, passing the
     * driver's secret code; the list is rebuilt when a BankCardsEvent arrives.
     */
    private void loadCards() {

        Map<String, String> params = new LinkedHashMap<>();
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());

        getSpiceManager().execute(new GetBankCardsRequest(this.getApplicationContext(), params, driver.getSecretCode()), new BankCardsListener());
    }

    /**
     * Dismisses the progress dialog. On API level 19 or lower with an OK status, it stores the
     * order id for onResume and opens the returned URL in a custom tab. Any exception, including
     * one from a null dialog, is only logged.
     */
    @Subscribe
    public void onEvent(CardSessionEvent event) {
        try {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (Build.VERSION.SDK_INT <= 19) {
                if (event.getStatus().equals("OK")) {
                    orderId = event.getOrderId();
                    String url = event.getUrl();
                    if (!url.isEmpty()) {
                        CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
                        customTabsIntent.setToolbarColor(-1);
                        customTabsIntent.setShowTitle(true);
                        CustomTabsIntent intent = customTabsIntent.build();
                        try {
                            intent.launchUrl(this, Uri.parse("googlechrome://navigate?url=" + url));
                        } catch (Exception e) {
                            intent.launchUrl(this, Uri.parse(url));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(BankCardsEvent event) {
        cards.clear();
        // A null or empty card list leaves the list empty rather than keeping the previous cards.
        if (event.getCards() != null && event.getCards().size() > 0) {
            cards = event.getCards();
        }

        // A new adapter is built on every reply, with the resolved text colours.
        adapter = new DetailListSwipeAdapter(getApplicationContext(), cards, textMainValue.data, textSubscribeValue.data);
        cardsList.setAdapter(adapter);
    }

    /**
     * Sends a delete request for the PAN the event carries, but only when a network connection
     * exists; otherwise a toast asks for internet access.
     */
    @Subscribe
    public void onEvent(DeleteCardEvent event) {

        if (NetworkUtils.isConnected(getApplicationContext())) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.delete_card), false);

            Map<String, String> params = new LinkedHashMap<>();
            params.put("pan", event.getText());
            params.put("tenant_login", service.getUri());
            params.put("worker_login", driver.getCallsign());
            // A fresh UUID goes with each delete request.
            UUID id = UUID.randomUUID();

            getSpiceManager().execute(new DeleteBankCardRequest(this.getApplicationContext(), params, driver.getSecretCode(), id.toString()), new DeleteBankCardListener());
        } else ToastUtils.show(getApplicationContext(), getString(R.string.text_internet_access));
    }

    /**
     * An OK notice reloads the card list; any other notice text is shown to the user as it is. The
     * dialog is dismissed first in both cases.
     */
    @Subscribe
    public void onEvent(NoticeEvent event) {
        try {
            if (progressDialog != null) progressDialog.dismiss();
            if (event.getNotice().equals("OK")) loadCards();
            else ToastUtils.show(getApplicationContext(), event.getNotice());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {

        cardsList = findViewById(R.id.lv_cards);
        cardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the tapped row's PAN from its text view, returns it with RESULT_OK and
                // closes the screen.
                TextView pan = view.findViewById(R.id.textview_detail_list_card);
                setResult(RESULT_OK, new Intent().putExtra("pan", pan.getText().toString()));
                finish();
            }
        });

        addButton = findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // API levels above 19 add a card in WebViewActivity and get the outcome in
                // onActivityResult. Older ones create a card session on the server and continue in
                // the CardSessionEvent handler.
                if (Build.VERSION.SDK_INT > 19) {
                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("service_id", service.getId());
                    startActivityForResult(intent, 6643);
                } else {
                    progressDialog = ProgressDialog.show(CardListActivity.this, null,
                            getString(R.string.activities_CardActivity_text_load), false);

                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("tenant_login", service.getUri());
                    params.put("worker_login", driver.getCallsign());
                    UUID id = UUID.randomUUID();

                    getSpiceManager().execute(new CreateBankCardRequest(CardListActivity.this.getApplicationContext(), params, driver.getSecretCode(), id.toString()), new CreateBankCardListener());
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getString(R.string.your_cards));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK for this request code with the card success type reloads the list and shows a
        // success toast. RESULT_OK with any other type does nothing, and every other request or
        // result code shows the add-card error toast.
        if (requestCode == 6643 && resultCode == RESULT_OK) {
            String resultType = data.getStringExtra("card_activity.result_success_type");
            if (resultType != null && resultType.equals("card_activity.result_success_card")) {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("tenant_login", service.getUri());
                params.put("worker_login", driver.getCallsign());
                getSpiceManager().execute(new GetBankCardsRequest(this.getApplicationContext(), params, driver.getSecretCode()), new BankCardsListener());

                ToastUtils.show(this.getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_success));
            }
        } else {
            ToastUtils.show(this.getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_error));
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_OK and an empty pan, so the caller receives a result
        // even when no card was picked.
        setResult(RESULT_OK, new Intent().putExtra("pan", ""));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like back and returns an empty pan.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity returns to the foreground, such as after the browser tab
        // closes, while a card session order is pending.
        if (orderId != null) {
            loadingDialog.show();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("order_id", orderId);
            params.put("tenant_login", service.getUri());
            params.put("worker_login", driver.getCallsign());
            UUID transactionId = UUID.randomUUID();

            getSpiceManager().execute(new CheckBankCardRequest(this, params, driver.getSecretCode(), transactionId.toString()), new BankCardListener());
        }
    }

    /**
     * Handles the order check started in onResume. OK and REQUEST_PROCESSING both reload the list
     * and clear orderId, the latter with a wait message. Any other text keeps orderId, so the next
     * onResume checks again. The loading dialog is dismissed in every case.
     */
    @Subscribe
    public void onEvent(CardCheckResultEvent event) {
        if (event.getText().equals("OK")) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("tenant_login", service.getUri());
            params.put("worker_login", driver.getCallsign());
            getSpiceManager().execute(new GetBankCardsRequest(this.getApplicationContext(), params, driver.getSecretCode()), new BankCardsListener());
            orderId = null;
        } else if (event.getText().equals("REQUEST_PROCESSING")) {
            ToastUtils.show(this.getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_wait));
            Map<String, String> params = new LinkedHashMap<>();
            params.put("tenant_login", service.getUri());
            params.put("worker_login", driver.getCallsign());
            getSpiceManager().execute(new GetBankCardsRequest(this.getApplicationContext(), params, driver.getSecretCode()), new BankCardsListener());
            orderId = null;
        } else
            ToastUtils.show(this.getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_error));
        loadingDialog.dismiss();
    }
}
