/*
 * The chat, in the replacement server (stubs/server, not the real service), on the dispatch socket
 * (Dispatch) for util/DriverChatClient. A tenant's "chat" in state.json holds its messages, each
 * kept under its chat: receiver_type "worker" with receiver_id a driver's callsign is that
 * driver's conversation with the dispatcher (both ways), and "main_city_chat" with receiver_id a
 * city id is the drivers' chat of that city. Messages get a timestamp in ms, unique and rising.
 *
 * new_message from a driver is kept and handed (as new_message) to the other connected apps of
 * the drivers it is addressed to: the same driver's other connections for the dispatcher chat,
 * every driver of the city for the city chat; the dispatcher reads it from the state. A driver
 * may write only in their own dispatcher chat and in a city of their own. get_last_messages and
 * get_history_messages (those before last_timestamp, inclusive) are answered as last_messages,
 * newest first, count at most; get_unreaded_message as unreaded_message with the dispatcher's
 * messages that the driver has not read, and message_is_readed marks them read. The static
 * fromDispatcher is the dispatcher's own act, for tests.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Chat {

    static final String DISPATCHER = "worker";
    static final String CITY = "main_city_chat";

    private Chat() {
    }

    static void install(Replacement server) {
        server.dispatch.on("new_message", (client, data) -> newMessage(server, client, data));
        server.dispatch.on("get_last_messages", (client, data) ->
                client.emit("last_messages", page(server.state, data, Long.MAX_VALUE)));
        server.dispatch.on("get_history_messages", (client, data) ->
                client.emit("last_messages", page(server.state, data, data.optLong("last_timestamp"))));
        server.dispatch.on("get_unreaded_message", (client, data) ->
                client.emit("unreaded_message", unread(server.state, data.optString("tenant_login"), data.optString("client_id"))));
        server.dispatch.on("message_is_readed", (client, data) -> {
            JSONObject tenant = server.state.tenant(data.optString("tenant_login"));
            String callsign = data.optString("receiver_id");
            for (JSONObject message : messages(tenant)) {
                if (inChat(message, DISPATCHER, callsign) && !callsign.equals(message.getString("sender_id"))) {
                    message.put("readed", true);
                }
            }
        });
    }

    /** The dispatcher writes to a driver (receiverType "worker", a callsign) or to a city's chat. */
    public static JSONObject fromDispatcher(Replacement server, String tenantLogin, String receiverType,
                                            String receiverId, String text) throws Exception {
        synchronized (server) {
            JSONObject tenant = server.state.tenant(tenantLogin);
            JSONObject dispatcher = tenant.getJSONObject("dispatcher");
            JSONObject message = keep(tenant, receiverType, receiverId, new JSONObject()
                    .put("sender_type", "user").put("sender_id", dispatcher.getString("id"))
                    .put("sender_f", dispatcher.getString("last_name")).put("sender_i", dispatcher.getString("name"))
                    .put("sender_role", dispatcher.getString("role"))
                    .put("sender_time", new SimpleDateFormat("dd.MM HH:mm").format(new Date()))
                    .put("message", text));
            deliver(server, tenantLogin, message, null);
            return message;
        }
    }

    static void newMessage(Replacement server, Dispatch.Client client, JSONObject data) throws Exception {
        if (client.identity == null) return;
        JSONObject tenant = server.state.tenant(client.tenant);
        String type = data.optString("receiver_type");
        String receiver = data.optString("receiver_id");
        boolean own = type.equals(DISPATCHER) ? receiver.equals(client.callsign)
                : type.equals(CITY) && inCity(client, receiver);
        if (!own) return;
        JSONObject message = keep(tenant, type, receiver, new JSONObject()
                .put("sender_type", "worker").put("sender_id", client.callsign)
                .put("sender_f", client.identity.optString("client_f")).put("sender_i", client.identity.optString("client_i"))
                .put("sender_role", client.identity.optString("client_role"))
                .put("sender_time", data.optString("message_time")).put("message", data.optString("message")));
        deliver(server, client.tenant, message, client);
    }

    /** Adds the message to the tenant's chat under its chat, with the next timestamp. */
    private static JSONObject keep(JSONObject tenant, String type, String receiver, JSONObject message) throws Exception {
        long timestamp = System.currentTimeMillis();
        for (JSONObject kept : messages(tenant)) timestamp = Math.max(timestamp, kept.getLong("timestamp") + 1);
        message.put("timestamp", timestamp).put("receiver_type", type).put("receiver_id", receiver).put("readed", false);
        tenant.getJSONArray("chat").put(message);
        return message;
    }

    /** Hands the message to each connected app it is addressed to, but the one that sent it. */
    private static void deliver(Replacement server, String tenant, JSONObject message, Dispatch.Client sender) throws Exception {
        JSONObject event = new JSONObject();
        for (String key : new String[]{"sender_id", "sender_f", "sender_i", "sender_role", "message", "receiver_type", "timestamp"}) {
            event.put(key, message.get(key));
        }
        event.put("time", message.getString("sender_time"));
        String receiver = message.getString("receiver_id");
        for (Dispatch.Client client : server.dispatch.clients()) {
            if (client == sender || client.identity == null || !tenant.equals(client.tenant)) continue;
            if (message.getString("receiver_type").equals(DISPATCHER) ? receiver.equals(client.callsign) : inCity(client, receiver)) {
                client.emit("new_message", event);
            }
        }
    }

    /** The messages of the asked chat with timestamps up to before, newest first, count at most. */
    static JSONArray page(State state, JSONObject ask, long before) throws Exception {
        JSONArray page = new JSONArray();
        JSONArray chat = state.tenant(ask.optString("tenant_login")) == null ? new JSONArray()
                : state.tenant(ask.optString("tenant_login")).getJSONArray("chat");
        for (int i = chat.length() - 1; i >= 0 && page.length() < ask.optInt("count", 10); i--) {
            JSONObject message = chat.getJSONObject(i);
            if (inChat(message, ask.optString("receiver_type"), ask.optString("receiver_id"))
                    && message.getLong("timestamp") <= before) {
                page.put(row(message));
            }
        }
        return page;
    }

    /** The dispatcher's messages to this driver that the driver has not read, newest first. */
    static JSONArray unread(State state, String tenantLogin, String callsign) throws Exception {
        JSONArray unread = new JSONArray();
        JSONObject tenant = state.tenant(tenantLogin);
        JSONArray chat = tenant == null ? new JSONArray() : tenant.getJSONArray("chat");
        for (int i = chat.length() - 1; i >= 0; i--) {
            JSONObject message = chat.getJSONObject(i);
            if (inChat(message, DISPATCHER, callsign) && !callsign.equals(message.getString("sender_id"))
                    && !message.optBoolean("readed")) {
                unread.put(row(message));
            }
        }
        return unread;
    }

    private static JSONObject row(JSONObject message) throws Exception {
        JSONObject row = new JSONObject();
        for (String key : new String[]{"receiver_type", "sender_time", "sender_f", "sender_i", "sender_role", "message", "timestamp", "sender_id"}) {
            row.put(key, message.get(key));
        }
        return row;
    }

    private static boolean inChat(JSONObject message, String type, String receiver) {
        return type.equals(message.optString("receiver_type")) && receiver.equals(message.optString("receiver_id"));
    }

    private static boolean inCity(Dispatch.Client client, String cityId) {
        JSONArray cities = client.identity.optJSONArray("city_arr");
        for (int i = 0; cities != null && i < cities.length(); i++) {
            if (cityId.equals(cities.optString(i))) return true;
        }
        return false;
    }

    private static List<JSONObject> messages(JSONObject tenant) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray chat = tenant == null ? null : tenant.optJSONArray("chat");
        for (int i = 0; chat != null && i < chat.length(); i++) list.add(chat.optJSONObject(i));
        return list;
    }
}
