/*
 * Turns a bank-card list reply into a BankCardsEvent on the default EventBus. onRequestSuccess
 * casts the result to a Retrofit Response and passes it to handleResponse. handleResponse parses
 * the body as JSON and posts the card strings along with the reply's "info". A failed request
 * posts a null list with "FAIL".
 */
package com.jalralin.driver.network.callbacks;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.jalralin.driver.events.BankCardsEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class BankCardsListener implements RequestListener {

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        EventBus.getDefault().post(new BankCardsEvent(null, "FAIL"));
    }

    @Override
    public void onRequestSuccess(Object o) {
        Response response = (Response) o;
        handleResponse(response);
    }

    public void handleResponse(Response response) {
        try {
            // The body bytes are decoded twice, once for the log and once for parsing, each time
            // with the platform default charset.
            Log.d("BANK_CARDS", new String(((TypedByteArray) response.getBody()).getBytes()));
            JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));

            List<String> cardList = new ArrayList<String>();

            // Errors inside the card loop are caught here so the event is still posted, with
            // whatever cards were added before the failure. A reply whose info is not "OK" yields
            // an empty list.
            try {
                if (json.getString("info").equals("OK")) {
                    int cards = json.getJSONArray("result").length();
                    for (int i = 0; i < cards; i++) {
                        cardList.add(json.getJSONArray("result").getString(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If "info" is absent, the JSONException reaches the outer catch and no event is
            // posted at all.
            EventBus.getDefault().post(new BankCardsEvent(cardList, json.getString("info")));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
