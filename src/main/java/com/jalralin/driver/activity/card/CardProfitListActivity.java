/*
 * Lists the driver's profit cards for the "service_id" extra and lets the driver pick, add or
 * delete one. It stays registered on the event bus from onCreate to onDestroy, so card-list,
 * notice and check events reach it even while the add-card screen or a browser tab covers it. Each
 * card-list event replaces the adapter. A notice of "OK" and a successful add both trigger a
 * reload. On KITKAT and older, adding opens a browser tab and leaves an order id pending, and each
 * onResume checks that id with the server.
 */
package com.jalralin.driver.activity.card;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.jalralin.driver.BaseActivity;
import com.jalralin.driver.R;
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
import com.jalralin.driver.network.request.CreateProfitBankCardRequest;
import com.jalralin.driver.network.request.DeleteProfitBankCardRequest;
import com.jalralin.driver.network.request.GetProfitBankCardsRequest;
import com.jalralin.driver.util.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lists the driver's profit cards. Tapping a row returns its pan as "pan" with RESULT_OK, and back
 * returns "" the same way. Cards can also be added here, and deleted through DeleteCardEvent.
 */
public class CardProfitListActivity extends BaseActivity {

    // Prefs
    private PrefsStore prefs;

    // Views
    private ListView cardListView;
    private FloatingActionButton addCardFab;

    /**
     * progressDialog is created by ProgressDialog.show on the first delete or KITKAT-or-older add,
     * so it is null until then; checkDialog is built once in onCreate and reused by every resume
     * check.
     */
    private ProgressDialog progressDialog, checkDialog;

    // Data
    private Service service;
    private Driver driver;
    /**
     * A new adapter is built for every card-list event; the old one is never updated in place.
     */
    private DetailListSwipeAdapter cardAdapter;
    /**
     * After a non-empty card-list event this holds the event's own list object, not a copy.
     */
    private List<String> cards;
    /**
     * Theme attribute values are resolved once in onCreate, and their data is handed to each new
     * adapter.
     */
    private TypedValue textMainAttr, textSubscribeAttr;

    /**
     * Order id from a KITKAT-or-older card session; null means no check is pending on resume.
     */
    private String pendingOrderId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefs
        prefs = new PrefsStore(this);

        // Set layout
        setTheme(Integer.valueOf(prefs.getString("theme")));
        setContentView(R.layout.activity_cardlist);

        textMainAttr = new TypedValue();
        textSubscribeAttr = new TypedValue();
        getTheme().resolveAttribute(R.attr.text_main, textMainAttr, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeAttr, true);

        // The service_id extra is required: the service and its driver supply the tenant login,
        // callsign and secret code of every request here.
        Bundle bundle = getIntent().getExtras();
        service = Service.findById(bundle.getLong("service_id"));
        driver = service.getDriver();

        // Data init
        cards = new ArrayList<String>();

        checkDialog = new ProgressDialog(this);
        checkDialog.setMessage(getString(R.string.activities_CardActivity_check_text_load));

        // Registered before loadCards, so the handlers are in place when the card list is
        // requested; unregistered only in onDestroy.
        EventBus.getDefault().register(this);

        setupToolbar();

        setupListAndFab();

        loadCards();
    }

    /**
     * Asks the server for the driver's profit cards; the list shown is whatever the next
     * BankCardsEvent carries.
     */
    private void loadCards() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());

        getSpiceManager().execute(new GetProfitBankCardsRequest(getApplicationContext(), params, driver.getSecretCode()), new BankCardsListener());
    }

    @Subscribe
    public void onEvent(CardSessionEvent event) {
        try {
            // One dialog field serves both deletes and KITKAT-or-older adds, so whichever is
            // showing is closed here first.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only KITKAT and older go on; newer devices add cards in WebViewProfitActivity and
            // answer through onActivityResult.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (event.getStatus().equals("OK")) {
                    // Storing the id makes the next onResume, after the browser tab closes, ask
                    // the server whether the card was added.
                    pendingOrderId = event.getOrderId();
                    String formUrl = event.getUrl();

                    if (!formUrl.isEmpty()) {
                        android.support.customtabs.CustomTabsIntent.Builder builder = new
                                android.support.customtabs.CustomTabsIntent.Builder();
                        builder.setToolbarColor(Color.WHITE);
                        builder.setShowTitle(true);
                        android.support.customtabs.CustomTabsIntent customTabsIntent = builder.build();
                        try {
                            // The googlechrome scheme with the form URL appended is tried first,
                            // falling back to the plain URL if that launch throws.
                            customTabsIntent.launchUrl(this, Uri.parse("googlechrome://navigate?url=" + formUrl));
                        } catch (Exception e) {
                            customTabsIntent.launchUrl(this, Uri.parse(formUrl));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception in this handler is only printed.
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(BankCardsEvent event) {
        // The status is not checked: a failed or empty answer leaves an empty list, so no cards
        // are shown. Clearing matters only when the event has no cards, since otherwise the
        // reference is replaced.
        cards.clear();
        if (event.getCards() != null && event.getCards().size() > 0) {
            cards = event.getCards();
        }
        // Each event swaps in a new adapter built with the resolved theme data.
        cardAdapter = new DetailListSwipeAdapter(getApplicationContext(), cards, textMainAttr.data, textSubscribeAttr.data);
        cardListView.setAdapter(cardAdapter);
    }

    @Subscribe
    public void onEvent(DeleteCardEvent event) {
// Without a network connection only a toast is shown and nothing is sent; otherwise the pan to
// delete is the event's text.
if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
    // Kept in progressDialog so that onEvent(NoticeEvent) or onDestroy can close it.
    progressDialog = ProgressDialog.show(this, null, getString(R.string.delete_card), false);
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("pan", event.getText());
    params.put("tenant_login", service.getUri());
    params.put("worker_login", driver.getCallsign());

    UUID uuid = UUID.randomUUID();

    getSpiceManager().execute(new DeleteProfitBankCardRequest(getApplicationContext(), params, driver.getSecretCode(), uuid.toString()), new DeleteBankCardListener());
}
else {
    ToastUtils.showToast(getApplicationContext(), getString(R.string.text_internet_access));
}
    }

    @Subscribe
    public void onEvent(NoticeEvent event) {
        try {
            // progressDialog is still null if no delete or add has run; any notice closes it, not
            // only a delete's.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // "OK" reloads the list so that a deleted card disappears; any other notice is shown
            // as its own text.
            if (event.getNotice().equals("OK")) {
                loadCards();
            }
            else {
                ToastUtils.showToast(getApplicationContext(), event.getNotice());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupToolbar() {
        android.support.v7.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        String title = "  " + getString(R.string.your_cards);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupListAndFab() {
        cardListView = findViewById(R.id.lv_cards);
        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The returned pan is read from the row's card TextView, so it is the text shown
                // in that row, not an item taken from the cards list.
                setResult(RESULT_OK, new Intent().putExtra("pan", ((TextView) view.findViewById(R.id.textview_detail_list_card)).getText().toString()));
                finish();
            }
        });
        addCardFab = findViewById(R.id.fab);
        addCardFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same split as in CardProfitActivity: above KITKAT the WebView screen opens with
                // code 6643; on KITKAT and older a session is requested, and
                // onEvent(CardSessionEvent) opens its URL in a browser tab.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(getApplicationContext(), WebViewProfitActivity.class);
                    intent.putExtra("service_id", service.getId());
                    startActivityForResult(intent, 6643);
                } else {
                    // CardProfitListActivity.this is needed because inside the listener "this" is
                    // the click listener.
                    progressDialog = ProgressDialog.show(CardProfitListActivity.this, null, getString(R.string.activities_CardActivity_text_load), false);

                    Map<String, String> params = new LinkedHashMap<String, String>();
                    params.put("tenant_login", service.getUri());
                    params.put("worker_login", driver.getCallsign());

                    UUID uuid = UUID.randomUUID();

                    getSpiceManager().execute(new CreateProfitBankCardRequest(getApplicationContext(), params, driver.getSecretCode(), uuid.toString()), new CreateBankCardListener());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only code 6643 is expected. RESULT_OK with result_success_card reloads and shows
        // success. RESULT_OK with any other type, such as result_success_null from
        // WebViewProfitActivity's early back, does nothing. Every other result, RESULT_CANCELED
        // included, shows the add error.
        if (requestCode == 6643 && resultCode == RESULT_OK) {
            String resultType = data.getStringExtra("card_activity.result_success_type");
            if (resultType != null && resultType.equals("card_activity.result_success_card")) {
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("tenant_login", service.getUri());
                params.put("worker_login", driver.getCallsign());

                getSpiceManager().execute(new GetProfitBankCardsRequest(getApplicationContext(), params, driver.getSecretCode()), new BankCardsListener());

                ToastUtils.showToast(getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_success));
            }
        }
        else {
            ToastUtils.showToast(getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_error));
        }
    }

    @Override
    public void onBackPressed() {
        // CardProfitActivity stores this "" as the current card and reloads; unless a listed card
        // equals "", its list then falls back to the first card.
        setResult(RESULT_OK, new Intent().putExtra("pan", ""));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch(item.getItemId()) {
            case android.R.id.home:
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
        // Dialogs still showing are closed so that none outlives this activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (checkDialog != null && checkDialog.isShowing()) {
            checkDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the KITKAT-or-older path the user comes back from the browser tab with an order id
        // pending. Every resume repeats this check until a CardCheckResultEvent of "OK" or
        // "REQUEST_PROCESSING" clears the id. Any other answer keeps it, so the next resume checks
        // again.
        if (pendingOrderId != null) {
            // The check dialog stays up until onEvent(CardCheckResultEvent) closes it, whatever
            // the answer.
            checkDialog.show();

            // request profit add card
            Map<String, String> params = new LinkedHashMap<String, String>();
            // The pending order id names the card session that was opened in the browser tab.
            params.put("order_id", pendingOrderId);
            params.put("tenant_login", service.getUri());
            params.put("worker_login", driver.getCallsign());

            UUID uuid = UUID.randomUUID();

            getSpiceManager().execute(new CheckBankCardRequest(this, params, driver.getSecretCode(), uuid.toString()), new BankCardListener());
        }
    }

    @Subscribe
    public void onEvent(CardCheckResultEvent event) {
        // "OK" means the card was added, so the list is reloaded and the pending id cleared,
        // ending the resume checks.
        if (event.getText().equals("OK")) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("tenant_login", service.getUri());
            params.put("worker_login", driver.getCallsign());

            getSpiceManager().execute(new GetProfitBankCardsRequest(getApplicationContext(), params, driver.getSecretCode()), new BankCardsListener());

            pendingOrderId = null;
        }
        else
        if (event.getText().equals("REQUEST_PROCESSING")) {
            ToastUtils.showToast(getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_wait));

            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("tenant_login", service.getUri());
            params.put("worker_login", driver.getCallsign());

            getSpiceManager().execute(new GetProfitBankCardsRequest(getApplicationContext(), params, driver.getSecretCode()), new BankCardsListener());

            pendingOrderId = null;
        }
        else {
            ToastUtils.showToast(getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_error));
        }
        checkDialog.dismiss();
    }
}
