/*
 * The push service's part in the replacement (stubs/server; a stand-in for Firebase Cloud
 * Messaging, which can't be reached): a push that the server sends to a device token waits in the
 * state's "pushes" until a test hands it to the phone that has that token (deliver). The Firebase
 * stand-in in stubs/libs receives it as a start of the app's FirebaseMessagingService with the
 * sender and the data fields as extras. The sender is the one the app's FirebaseListenerService
 * names.
 */
package replacement;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Push {

    static final String SENDER = "YOUR_FCM_SENDER_ID";

    private Push() {
    }

    /** The device token of a driver: the one his shift began with, else the one he signed in with; or null. */
    static String tokenOf(JSONObject driver) {
        JSONObject shift = driver.optJSONObject("shift");
        String token = shift == null || shift.isNull("device_token") ? null : shift.optString("device_token");
        if (token == null || token.isEmpty()) token = driver.isNull("device_token") ? null : driver.optString("device_token");
        return token == null || token.isEmpty() ? null : token;
    }

    /** Queues a data message (string fields) for the device with that token. */
    static void send(State state, String token, JSONObject data) throws Exception {
        if (!state.root.has("pushes")) state.root.put("pushes", new JSONArray());
        state.root.getJSONArray("pushes").put(new JSONObject().put("to", token).put("from", SENDER).put("data", data));
    }

    /** The push service's part played by a test: the server sends this push to that token. */
    public static void send(Replacement server, String token, JSONObject data) throws Exception {
        synchronized (server) {
            send(server.state, token, data);
        }
    }

    /** The data of the pushes waiting for that token, oldest first. */
    public static List<JSONObject> waiting(Replacement server, String token) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (server) {
            JSONArray pushes = server.state.root.optJSONArray("pushes");
            for (int i = 0; pushes != null && i < pushes.length(); i++) {
                if (token.equals(pushes.optJSONObject(i).optString("to"))) found.add(pushes.optJSONObject(i).optJSONObject("data"));
            }
        }
        return found;
    }

    /** Hands the pushes waiting for that token to the app, as FCM does, and forgets them. */
    public static int deliver(Replacement server, Context app, String token) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        synchronized (server) {
            JSONArray pushes = server.state.root.optJSONArray("pushes");
            for (int i = pushes == null ? -1 : pushes.length() - 1; i >= 0; i--) {
                if (token.equals(pushes.getJSONObject(i).getString("to"))) found.add(0, (JSONObject) pushes.remove(i));
            }
        }
        for (JSONObject push : found) {
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                    .setClassName(app, "com.jalralin.driver.service.FirebaseListenerService")
                    .putExtra("from", push.getString("from"));
            JSONObject data = push.getJSONObject("data");
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, data.getString(key));
            }
            app.startService(intent);
        }
        return found.size();
    }
}
