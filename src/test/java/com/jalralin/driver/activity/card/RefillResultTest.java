package com.jalralin.driver.activity.card;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.network.callbacks.RefillAccountListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import replacement.AppHost;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * The answer to a refill reaches the refill screen: RefillAccountListener posts the new balance,
 * and CardProfitActivity, subscribed while it shows, puts it under the refill field.
 */
@RunWith(RobolectricTestRunner.class)
public class RefillResultTest {

    @Test
    public void theRefilledBalanceShowsOnTheRefillScreen() {
        AppHost host = new AppHost();
        new PrefsStore(host.app).putString("theme", String.valueOf(R.style.AppThemeLight));
        Driver driver = new Driver();
        driver.setCallsign("101");
        driver.save();
        Service service = new Service();
        service.setDriver(driver);
        service.setUri("jalralin");
        service.save();
        CardProfitActivity screen = (CardProfitActivity) host.launch(
                new Intent(host.app, CardProfitActivity.class).putExtra("service_id", service.getId()));

        String body = "{\"info\":\"OK\",\"result\":{\"worker_balance\":\"1500\",\"currency\":\"RUB\"}}";
        new RefillAccountListener().onRequestSuccess(new Response("https://api.example/refill_account", 200, "OK",
                Collections.<Header>emptyList(), new TypedByteArray("application/json", body.getBytes())));

        assertEquals("1500 RUB", ((TextView) screen.findViewById(R.id.tv_currency_balance)).getText().toString());
        assertEquals("RUB", ((TextView) screen.findViewById(R.id.tv_currency)).getText().toString());
    }
}
