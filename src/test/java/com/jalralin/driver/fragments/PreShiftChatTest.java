/*
 * Checks the dispatcher chat that WorkActivity offers before a shift. The setup writes driver
 * 101's secret on the server and saves a matching local Driver, Service and prefs. openChat
 * launches WorkActivity, selects drawer item 3 and returns the messages RecyclerView. row() joins
 * a bound row's username and text with "|". One test reads a queued dispatcher message and sends a
 * trimmed answer; the other checks that a blank message is neither sent nor shown.
 */
package com.jalralin.driver.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.WorkActivity;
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

import replacement.AppHost;
import replacement.Chat;
import replacement.Replacement;

/** The dispatcher chat before the shift: WorkActivity's side menu item 3. */
@RunWith(RobolectricTestRunner.class)
public class PreShiftChatTest {

    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    private Service service;

    @Before
    public void signedIn() throws Exception {
        // Must match the local driver's secret code below, so that the app's requests are
        // accepted.
        server.state.driver("jalralin", "101").put("worker_secret_key", "secret101");
        host = new AppHost();
        Driver driver = new Driver();
        driver.setCallsign("101");
        driver.setSecretCode("secret101");
        driver.setName("Petrov Ivan Sergeevich");
        driver.setCityId("1");
        driver.save();
        service = new Service();
        service.setServiceName("Jalralin Taxi");
        service.setLogo("https://driver-api.example:8088/logo.png");
        service.setComment("");
        service.setDriver(driver);
        service.setUri("jalralin");
        service.save();
        // driver_id and service_id tell the screens which saved records to load.
        PrefsStore prefs = new PrefsStore(host.app);
        prefs.putString("theme", String.valueOf(R.style.AppThemeLight));
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
    }

    @After
    public void quit() {
        host.close();
    }

    private RecyclerView openChat() {
        // WorkActivity is opened with the service id, as the sign-in would open it.
        Activity work = host.launch(new Intent(host.app, WorkActivity.class).putExtra("service_id", service.getId()));
        ((WorkActivity) work).onNavigationDrawerItemSelected(3);
        // One step lets the drawer swap in the chat fragment before its RecyclerView is looked up.
        host.step();
        return work.findViewById(R.id.messages);
    }

    private static String row(RecyclerView messages, int position) {
        // findViewHolderForAdapterPosition finds only laid-out rows, so callers measure and lay
        // out the list first.
        RecyclerView.ViewHolder holder = messages.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.username)).getText() + "|"
                + ((TextView) holder.itemView.findViewById(R.id.message)).getText();
    }

    @Test
    public void theDriverReadsTheDispatcherAndAnswers() throws Exception {
        // The message is queued before the chat opens, so it has to arrive through the history the
        // chat loads.
        Chat.fromDispatcher(server, "jalralin", "worker", "101", "Please call the office");
        RecyclerView messages = openChat();
        assertTrue(host.runUntil(() -> messages.getAdapter().getItemCount() == 1, 20000));
        // An explicit 320 × 400 layout binds the first row's holder so row() can read it.
        messages.measure(0, 0);
        messages.layout(0, 0, 320, 400);
        assertTrue(row(messages, 0), row(messages, 0).endsWith("Smirnova Olga (dispatcher)|Please call the office"));

        EditText input = host.current().findViewById(R.id.message_input);
        // The surrounding spaces must be trimmed, as the assert on "On my way" checks.
        input.setText("  On my way  ");
        host.current().findViewById(R.id.send_button).performClick();
        JSONArray chat = server.state.tenant("jalralin").getJSONArray("chat");
        // The server's chat array grows to 2: the dispatcher's message and the answer.
        assertTrue(host.runUntil(() -> chat.length() == 2, 20000));
        JSONObject answer = chat.getJSONObject(1);
        assertEquals("101", answer.getString("sender_id"));
        assertEquals("worker", answer.getString("receiver_type"));
        assertEquals("101", answer.getString("receiver_id"));
        assertEquals("On my way", answer.getString("message"));
        // The sent answer is also added locally to the list, next to the dispatcher's message.
        assertEquals(2, messages.getAdapter().getItemCount());
        // The input is cleared after a send.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aBlankMessageIsNotSent() throws Exception {
        RecyclerView messages = openChat();
        // Waits for the dispatch socket, so a missing message below cannot come from a missing
        // connection.
        assertTrue(host.runUntil(() -> server.dispatch.client("jalralin", "101") != null, 20000));
        EditText input = host.current().findViewById(R.id.message_input);
        input.setText("   ");
        host.current().findViewById(R.id.send_button).performClick();
        // The condition never holds, so this simply runs the app for 1000 to let any send take
        // place.
        host.runUntil(() -> false, 1000);

        assertEquals(0, messages.getAdapter().getItemCount());
        assertEquals(0, server.state.tenant("jalralin").getJSONArray("chat").length());
        // A blank message keeps the focus in the input.
        assertTrue(input.hasFocus());
    }
}
