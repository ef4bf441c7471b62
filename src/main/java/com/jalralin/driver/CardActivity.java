/*
 * Shows the driver's balance for one service and opens the card screens. onCreate resolves the
 * Service and its Driver from the "service_id" extra and wires the two buttons, so it must run
 * before onStart, which uses service, driver and balanceView. onStart registers with EventBus,
 * shows the stored balance at once and asks the server for a fresh one. Newer balances arrive as
 * BalanceEvent through onEvent. The card picked in the card list comes back through
 * onActivityResult and is written to prefs.
 */
package com.jalralin.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jalralin.driver.activity.card.CardProfitActivity;
import com.jalralin.driver.events.BalanceEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.WorkerBalanceListener;
import com.jalralin.driver.network.request.GetWorkerBalanceRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The driver's balance and the way to his cards: the bank cards (CardListActivity, whose chosen
 * pan is kept as "card") and the top-up from a card (CardProfitActivity). Opened with the
 * "service_id" long extra from the balance in the profile and the income screen and from the
 * balance push.
 */
public class CardActivity extends BaseActivity {

    /**
     * Settings store: it supplies the theme id and the worker's city id, and it receives the
     * chosen card's pan.
     */
    private PrefsStore prefs;
    private Service service;
    private Driver driver;
    private TextView balanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PrefsStore(this);
        // The "theme" setting holds a style resource id as text; it is applied before
        // setContentView so the layout inflates with that style.
        setTheme(Integer.valueOf(prefs.getString("theme")));
        setContentView(R.layout.activity_card);

        service = Service.findById(getIntent().getExtras().getLong("service_id"));
        driver = service.getDriver();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getString(R.string.title_your_balance));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        balanceView = findViewById(R.id.tv_card_balance);
        findViewById(R.id.btn_your_cards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CardListActivity.class);
                intent.putExtra("service_id", service.getId());
                // Request code 6643 is matched in onActivityResult to tell this screen's answer
                // apart from others.
                startActivityForResult(intent, 6643);
            }
        });
        findViewById(R.id.btn_refill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CardProfitActivity.class);
                intent.putExtra("service_id", service.getId());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The balance already stored on the Service is shown first, so the screen has a value
        // while the request runs; a null balance leaves the view as the layout has it.
        if (service.getBalance() != null) {
            balanceView.setText(String.format("%s %s", service.getBalance(), service.getCurrency()));
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("tenant_login", service.getUri());
        params.put("worker_city_id", prefs.getString("city_id"));
        params.put("worker_login", driver.getCallsign());
        // A LinkedHashMap keeps the parameters in this insertion order for the request.
        getSpiceManager().execute(new GetWorkerBalanceRequest(getApplicationContext(), params, driver.getSecretCode()), new WorkerBalanceListener());
    }

    @Override
    protected void onStop() {
        // Pairs with the register in onStart, so each start registers once and a stopped screen
        // gets no balance updates.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onEvent(BalanceEvent event) {
        // Replaces whatever onStart showed, in the same "balance currency" format.
        balanceView.setText(String.format("%s %s", event.getBalance(), event.getCurrency()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CardListActivity answers RESULT_OK with an empty pan when the driver leaves it without
        // choosing.
        if (requestCode == 6643 && resultCode == RESULT_OK && data.getStringExtra("pan").length() > 0) {
            prefs.putString("card", data.getStringExtra("pan"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
