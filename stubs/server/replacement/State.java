/*
 * The state of the replacement server (stubs/server, not the real service): its tenants, each with
 * drivers (credentials, secret keys, shifts, balances, bank cards), cars, tariffs, parkings and
 * orders, and the places that addresses and routes are made of. It starts from state.json and
 * places.json beside this file; handlers read and change it (under the server's lock), and a test
 * reads it to see what the app did.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class State {

    /** state.json as it stands now: {"tenants": [...]}. */
    public final JSONObject root;
    /** places.json: {"places": [...]}. */
    public final JSONObject places;

    private State(JSONObject root, JSONObject places) {
        this.root = root;
        this.places = places;
    }

    static State load(File file) throws IOException, JSONException {
        return new State(read(file), read(new File(file.getParentFile(), "places.json")));
    }

    private static JSONObject read(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The tenant whose login is given, or null. */
    public JSONObject tenant(String login) {
        return find(root.optJSONArray("tenants"), "tenant_login", login);
    }

    /** The driver of that tenant whose callsign (worker_login) is given, or null. */
    public JSONObject driver(String tenantLogin, String callsign) {
        JSONObject tenant = tenant(tenantLogin);
        return tenant == null ? null : find(tenant.optJSONArray("drivers"), "worker_login", callsign);
    }

    /** The place with that id, or null. */
    public JSONObject place(String id) {
        return find(places.optJSONArray("places"), "place_id", id);
    }

    /** The first object in the list whose key has that value (compared as text), or null. */
    public static JSONObject find(JSONArray list, String key, Object value) {
        if (list == null || value == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && item.has(key) && item.opt(key).toString().equals(value.toString())) {
                return item;
            }
        }
        return null;
    }
}
