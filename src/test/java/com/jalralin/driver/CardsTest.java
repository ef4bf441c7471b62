/*
 * Covers the card screens reached from the balance on IncomeActivity, against the Replacement
 * server's account for driver 101. Setup stores a Driver and a Service with a 1500 RUB balance and
 * writes the preferences the screens read, including the flag that allows refills by bank card.
 * browse plays the web view's part: it fetches the page last loaded, follows its url= redirect and
 * reports the new page to the view's WebViewClient. The tests that call Cards.markPaid reach the
 * bank's success page; aCardTheBankDidNotBindIsNotAdded, which does not call it, reaches the error
 * page.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralin.driver.activity.card.CardProfitActivity;
import com.jalralin.driver.activity.card.WebViewProfitActivity;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import replacement.AppHost;
import replacement.Cards;
import replacement.Replacement;

/**
 * The driver's cards and the balance top-up, from the balance on the income screen, against the
 * replacement; the test plays the web view on the bank's stand-in page.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    private PrefsStore prefs;
    private JSONObject account;

    @Before
    public void signedIn() throws Exception {
        // put returns the same JSONObject, so account stays the live server record that later
        // assertions read.
        account = server.state.driver("jalralin", "101").put("worker_secret_key", "secret101");
        host = new AppHost();
        Driver driver = new Driver();
        driver.setCallsign("101");
        driver.setSecretCode("secret101");
        // The driver is saved first so that its id exists for the Service link and for the
        // driver_id preference.
        driver.save();
        Service service = new Service();
        service.setDriver(driver);
        service.setUri("jalralin");
        service.setBalance("1500");
        service.setCurrency("RUB");
        service.save();
        prefs = new PrefsStore(host.app);
        prefs.putString("theme", String.valueOf(R.style.AppThemeLight));
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("city_id", "1");
        prefs.putString("allow_refill_balance_by_bank_card", "1");
    }

    @After
    public void quit() {
        host.close();
    }

    private <T extends Activity> T next(Class<T> type) {
        assertTrue(host.describe(), host.runUntil(() -> type.isInstance(host.current()), 20000));
        return type.cast(host.current());
    }

    /** The card screens, as the driver reaches them from the balance of the income screen. */
    private CardActivity balance() {
        host.launch(new Intent(host.app, IncomeActivity.class)).findViewById(R.id.current_balance).performClick();
        return next(CardActivity.class);
    }

    /** Plays the web view: fetches the bank's page it loaded and starts the page that one leads to. */
    private String browse(Activity screen) throws Exception {
        WebView view = screen.findViewById(R.id.webview_card);
        assertTrue(host.runUntil(() -> shadowOf(view).getLastLoadedUrl() != null, 20000));
        URL url = new URL(shadowOf(view).getLastLoadedUrl());
        // The page is read as text, and its first url= value, up to a double quote, is taken as
        // the next address, resolved against the loaded page's URL.
        Matcher next = Pattern.compile("url=([^\"]*)").matcher(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(next.find());
        String address = new URL(url, next.group(1)).toString();
        // Only onPageStarted is called, with the new address, as on a redirect; callers check its
        // path for payment_success or errors.
        shadowOf(view).getWebViewClient().onPageStarted(view, address, null);
        return address;
    }

    private ListView cardList(CardListActivity screen, int rows) {
        ListView list = screen.findViewById(R.id.lv_cards);
        // Waits until both the adapter count and the laid-out children equal rows, since row
        // clicks and getChildAt need drawn rows, not only data.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows, 20000));
        return list;
    }

    @Test
    public void aPayoutCardBoundOnTheBanksPageTopsUpTheBalance() throws Exception {
        Cards.markPaid(server, "jalralin", "101");
        // Seeding card with a non-empty value makes the isEmpty wait below a signal that the
        // refill screen has rewritten this preference.
        prefs.putString("card", "none yet");
        balance().findViewById(R.id.btn_refill).performClick();
        CardProfitActivity refill = next(CardProfitActivity.class);
        // The add-card page takes any card list for its own: open it once the screen's list is in.
        assertTrue(host.runUntil(() -> prefs.getString("card").isEmpty(), 20000));
        refill.findViewById(R.id.btn_add_card).performClick();
        WebViewProfitActivity page = next(WebViewProfitActivity.class);
        assertTrue(browse(page).contains("/bank/payment_success"));
        // Going back from the web page returns to the refill screen, which must then show the
        // first card the server recorded in profit_bank_cards.
        page.onBackPressed();

        Button card = refill.findViewById(R.id.btn_your_card);
        assertTrue(host.runUntil(() -> host.current() == refill && card.isShown(), 20000));
        assertEquals(account.getJSONArray("profit_bank_cards").getString(0), card.getText().toString());
        ((EditText) refill.findViewById(R.id.edittext_cash)).setText("500");
        refill.findViewById(R.id.btn_addition_cash).performClick();
        TextView shown = refill.findViewById(R.id.tv_currency_balance);
        // The balance screen below asks for the balance too: wait for the refill's own answer.
        assertTrue(host.runUntil(() -> shown.getText().toString().equals("2000 RUB"), 20000));
        // 500 on top of 1500 gives 2000, both on screen with the currency and in the server's
        // worker_balance.
        assertEquals(2000.0, account.getDouble("worker_balance"), 0);
    }

    @Test
    public void aTopUpTheBankDoesNotPayLeavesTheBalance() throws Exception {
        // A card is put straight into profit_bank_cards and markPaid is not called, so the top-up
        // of 500 fails and the balance stays 1500.
        account.getJSONArray("profit_bank_cards").put("4000 00** **** 1234");
        balance().findViewById(R.id.btn_refill).performClick();
        CardProfitActivity refill = next(CardProfitActivity.class);
        View cash = refill.findViewById(R.id.btn_addition_cash);
        assertTrue(host.runUntil(cash::isShown, 20000));
        ((EditText) refill.findViewById(R.id.edittext_cash)).setText("500");
        cash.performClick();
        // String.valueOf turns the toast's CharSequence, or null when no toast was shown, into a
        // string that can be compared.
        assertTrue(host.runUntil(() -> cash.isShown() && "PAYMENT_FAILED".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20000));
        assertEquals(1500.0, account.getDouble("worker_balance"), 0);
    }

    @Test
    public void aBankCardBoundOnTheBanksPageIsListedAndChosen() throws Exception {
        Cards.markPaid(server, "jalralin", "101");
        CardActivity balance = balance();
        balance.findViewById(R.id.btn_your_cards).performClick();
        CardListActivity list = next(CardListActivity.class);
        // The list starts empty; waiting for zero drawn rows comes before the add button is used.
        cardList(list, 0);
        list.findViewById(R.id.fab).performClick();
        WebViewActivity page = next(WebViewActivity.class);
        assertTrue(browse(page).contains("/bank/payment_success"));
        page.onBackPressed();

        ListView cards = cardList(list, 1);
        String pan = account.getJSONArray("bank_cards").getString(0);
        assertEquals(host.app.getString(R.string.activities_PaymentActivity_add_card_success), ShadowToast.getTextOfLatestToast());
        // Choosing the row returns to the balance screen, with that card's number saved as the
        // card preference.
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        assertTrue(host.runUntil(() -> host.current() == balance, 20000));
        assertEquals(pan, prefs.getString("card"));
    }

    @Test
    public void aCardTheBankDidNotBindIsNotAdded() throws Exception {
        balance().findViewById(R.id.btn_your_cards).performClick();
        CardListActivity list = next(CardListActivity.class);
        list.findViewById(R.id.fab).performClick();
        WebViewActivity page = next(WebViewActivity.class);
        assertTrue(browse(page).contains("/bank/errors"));
        page.onBackPressed();

        assertTrue(host.runUntil(() -> host.current() == list, 20000));
        assertEquals(host.app.getString(R.string.activities_PaymentActivity_add_card_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, account.getJSONArray("bank_cards").length());
    }

    @Test
    public void aSwipedCardIsDeleted() throws Exception {
        account.put("bank_cards", new JSONArray().put("4000 00** **** 1234"));
        balance().findViewById(R.id.btn_your_cards).performClick();
        CardListActivity list = next(CardListActivity.class);
        // Clicks the delete control of the only row. The list must then redraw with no rows, and
        // the server's bank_cards must be empty.
        cardList(list, 1).getChildAt(0).findViewById(R.id.delete).performClick();
        cardList(list, 0);
        assertEquals(0, account.getJSONArray("bank_cards").length());
    }
}
