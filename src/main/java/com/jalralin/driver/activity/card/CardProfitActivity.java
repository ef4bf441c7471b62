/*
 * Shows a driver's balance for the service passed as the "service_id" extra and lets them top it
 * up from a saved bank card. On create it requests the driver's profit cards. The BankCardsEvent
 * handler picks the current card, keeps it in the "card" preference and shows either the add-card
 * button or the card and top-up controls. Adding a card runs through WebViewProfitActivity above
 * KITKAT, or a browser tab on KITKAT and older. Picking another card runs through
 * CardProfitListActivity, and onActivityResult reloads the list after either one. Events reach
 * this screen only between onStart and onStop.
 */
package com.jalralin.driver.activity.card;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalralin.driver.BaseActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.events.BalanceEvent;
import com.jalralin.driver.events.BankCardsEvent;
import com.jalralin.driver.events.CardSessionEvent;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.BankCardsListener;
import com.jalralin.driver.network.callbacks.CreateBankCardListener;
import com.jalralin.driver.network.callbacks.RefillAccountListener;
import com.jalralin.driver.network.request.CreateProfitBankCardRequest;
import com.jalralin.driver.network.request.GetProfitBankCardsRequest;
import com.jalralin.driver.network.request.RefillAccountRequest;
import com.jalralin.driver.util.ToastUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CardProfitActivity extends BaseActivity {

    // Views
    private Button addCardButton, yourCardButton, addCashButton;
    private EditText cashInput;
    private TextView currencyView, balanceView;
    private ProgressBar progressBar;

    private ProgressDialog addCardDialog, checkDialog;

    // Prefs
    private PrefsStore prefs;

    // Data
    private Service service;
    private Driver driver;

    /**
     * Order id of a card session opened in a browser tab on KITKAT and older; null until
     * onEvent(CardSessionEvent) stores one.
     */
    private String pendingResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefs init
        prefs = new PrefsStore(this);

        // Set layout
        setTheme(Integer.valueOf(prefs.getString("theme")));
        setContentView(R.layout.activity_profit_card);

        // Create dialog
        addCardDialog = new ProgressDialog(this);
        checkDialog = new ProgressDialog(this);
        checkDialog.setMessage(getString(R.string.activities_CardActivity_check_text_load));


        Bundle bundle = getIntent().getExtras();
        // The service_id extra is required: the service and its driver supply the tenant login,
        // callsign and secret code that every request here sends.
        service = Service.findById(bundle.getLong("service_id"));
        driver = service.getDriver();

        setupToolbar();

        // Views must be bound before any event handler runs, because every handler writes to them.
        bindViews();

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());

        // Asks for the card list with the same parameters loadCards uses; until a non-empty list
        // is applied, only the add-card button is visible.
        getSpiceManager().execute(new GetProfitBankCardsRequest(getApplicationContext(), params, driver.getSecretCode()), new BankCardsListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Subscribe
    public void onEvent(BalanceEvent event) {
        // The refill's answer ends the wait that onClickAddCash began. An answer that is not "OK"
        // carries no balance: its info is shown instead.
        addCashButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (!"OK".equals(event.getStatus())) {
            ToastUtils.showToast(getApplicationContext(), event.getStatus());
            return;
        }
        // Currency and balance are written only for an "OK" answer: the label gets the bare
        // currency and the balance line gets the amount followed by it, so a balance of 120 with
        // currency X gives "120 X".
        try {
            currencyView.setText(event.getCurrency());
            balanceView.setText(String.valueOf(event.getBalance())+" "+event.getCurrency());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(BankCardsEvent event) {
        // A list counts only with status "OK" and at least one card; anything else clears the
        // stored card and brings back the add-card button.
        if (event.getStatus().equals("OK") && event.getCards() != null && event.getCards().size() > 0) {
            // keep the chosen card if it is still in the list, else take the first one
            String newCurrentCard = event.getCards().get(0);
            // For cards A and B with B stored, B stays current; with C stored, which is no longer
            // listed, A becomes current.
            for (String card : event.getCards()) {
                if (prefs.getString("card").equals(card)) {
                    newCurrentCard = card;
                    break;
                }
            }
            // Writing the choice back keeps the preference in step with the button text, since
            // onClickAddCash reads the pan from the preference, not from the button.
            prefs.putString("card", newCurrentCard);

            yourCardButton.setText(newCurrentCard);
            yourCardButton.setVisibility(View.VISIBLE);
            ((View) addCashButton.getParent()).setVisibility(View.VISIBLE);
            addCardButton.setVisibility(View.GONE);
        }
        else {
            // An empty string, not removal, marks that no card is chosen; the top-up row is hidden
            // in this state, so no pan is read from it.
            prefs.putString("card", "");
            yourCardButton.setVisibility(View.GONE);
            ((View) addCashButton.getParent()).setVisibility(View.GONE);
            addCardButton.setVisibility(View.VISIBLE);
        }
    }

    public void onClickAddCard(View view) {
        // Above KITKAT (API 19) the card form runs in WebViewProfitActivity and reports back
        // through onActivityResult with code 6642; on KITKAT and older a card session is requested
        // here and opened in a browser tab by onEvent(CardSessionEvent).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(getApplicationContext(), WebViewProfitActivity.class);
            intent.putExtra("service_id", service.getId());
            startActivityForResult(intent, 6642);
        } else {
            addCardDialog.setMessage(getString(R.string.activities_CardActivity_text_load));
            addCardDialog.show();

            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("tenant_login", service.getUri());
            params.put("worker_login", driver.getCallsign());

            UUID uuid = UUID.randomUUID();

            getSpiceManager().execute(new CreateProfitBankCardRequest(getApplicationContext(), params, driver.getSecretCode(), uuid.toString()), new CreateBankCardListener());
        }
    }

    @Subscribe
    public void onEvent(CardSessionEvent event) {
        try {
            // The add dialog is closed for any answer and on every SDK level, before the SDK
            // check.
            if (addCardDialog.isShowing()) {
                addCardDialog.dismiss();
            }
            // Only KITKAT and older open the tab here; on newer devices WebViewProfitActivity
            // handles its own session, and this handler just closes the dialog.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (event.getStatus().equals("OK")) {
                    pendingResult = event.getOrderId();
                    String formUrl = event.getUrl();

                    if (!formUrl.isEmpty()) {
                                android.support.customtabs.CustomTabsIntent.Builder builder = new
                                        android.support.customtabs.CustomTabsIntent.Builder();
                                builder.setToolbarColor(Color.WHITE);
                                builder.setShowTitle(true);
                                android.support.customtabs.CustomTabsIntent customTabsIntent = builder.build();
                                try {
                                    // The googlechrome scheme with the form URL appended is tried
                                    // first; if that launch throws, the same tab is launched with
                                    // the plain URL.
                                    customTabsIntent.launchUrl(this, Uri.parse("googlechrome://navigate?url=" + formUrl));
                                } catch (Exception e) {
                                    customTabsIntent.launchUrl(this, Uri.parse(formUrl));
                                }

                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception in this handler, such as from a null status or URL, is only printed.
            e.printStackTrace();
        }
    }

    public void onClickYourCard(View view) {
        Intent intent = new Intent(getApplicationContext(), CardProfitListActivity.class);
        intent.putExtra("service_id", service.getId());
        // Code 6643 makes onActivityResult store the returned pan as the current card and reload
        // the list.
        startActivityForResult(intent, 6643);
    }

    public void onClickAddCash(View view) {
        prefs = new PrefsStore(this);
if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
    // Only emptiness is checked, and only after trimming: "  50 " passes and is sent as typed,
    // spaces included; no number check is made here.
    if (cashInput.getText().toString().trim().length() > 0) {
        // In this class only onEvent(BalanceEvent) shows the button again and hides the progress
        // bar.
        addCashButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("currency", service.getCurrency());
        // The pan is the card chosen by onEvent(BankCardsEvent) or picked in
        // CardProfitListActivity, as kept in the preference.
        params.put("pan", prefs.getString("card"));
        params.put("sum", cashInput.getText().toString());
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());

        UUID uuid = UUID.randomUUID();

        getSpiceManager().execute(new RefillAccountRequest(this, params, driver.getSecretCode(), uuid.toString()), new RefillAccountListener());
    }
    else {
        ToastUtils.showToast(getApplicationContext(), getString(R.string.edittext_valid_required));
    }
}
else {
    ToastUtils.showToast(getApplicationContext(), getString(R.string.text_internet_access));
}
    }

    /**
     * Repeats the onCreate card request, so onEvent(BankCardsEvent) picks the current card again
     * after a card is added or picked.
     */
    private void loadCards() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("tenant_login", service.getUri());
        params.put("worker_login", driver.getCallsign());

        getSpiceManager().execute(new GetProfitBankCardsRequest(getApplicationContext(), params, driver.getSecretCode()), new BankCardsListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 6642 with RESULT_OK counts as an added card only for type result_success_card;
        // WebViewProfitActivity's back before payment returns RESULT_OK with result_success_null,
        // which falls through here with no reload and no toast.
        if (requestCode == 6642 && resultCode == RESULT_OK) {
            String resultType = data.getStringExtra("card_activity.result_success_type");
            if (resultType != null && resultType.equals("card_activity.result_success_card")) {
                loadCards();
                ToastUtils.showToast(getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_success));
            }
        }
        else
        if (requestCode == 6643 && resultCode == RESULT_OK) {
            // The picked pan is stored before reloading so that the new list keeps it; the list
            // screen's back returns "", which matches no listed card unless one equals "", so the
            // first card becomes current.
            prefs.putString("card", data.getStringExtra("pan"));
            loadCards();
        }
        else
        if (requestCode == 6642){
            ToastUtils.showToast(getApplicationContext(), getString(R.string.activities_PaymentActivity_add_card_error));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because registration lasts only from onStart to onStop, events posted while another
        // activity covers this one are missed here; onActivityResult runs after onStart, so the
        // reloads it starts are answered while registered.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void bindViews(){
        Button contactButton = findViewById(R.id.btn_add_card);
        addCardButton = contactButton;
        Button button = findViewById(R.id.btn_your_card);
        yourCardButton = button;
        contactButton = findViewById(R.id.btn_addition_cash);
        addCashButton = contactButton;
        EditText editText = findViewById(R.id.edittext_cash);
        cashInput = editText;
        TextView textView = findViewById(R.id.tv_currency);
        currencyView = textView;
        textView = findViewById(R.id.tv_currency_balance);
        balanceView = textView;
        ProgressBar progressBar = findViewById(com.jalralin.driver.R.id.pbHeaderProgress);
        this.progressBar = progressBar;
        // Only the card button and the top-up row start hidden; the add-card button stays visible
        // until a non-empty card list arrives.
        yourCardButton.setVisibility(View.GONE);
        ((View) addCashButton.getParent()).setVisibility(View.GONE);
    }

    private void setupToolbar() {
        android.support.v7.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        String title = "  " + getString(R.string.title_your_balance);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is routed to onBackPressed; other items go to the superclass, and its
        // answer is returned.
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
}
