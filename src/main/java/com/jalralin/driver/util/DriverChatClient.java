/*
 * Keeps one socket.io connection to the chat and order server for a driver and carries traffic
 * both ways. connect creates the socket and registers the listener fields for thirteen server
 * events; each listener parses its JSON payload and calls the matching DriverChatListener method.
 * The request methods build JSON from the driver's callsign and city id and the service's uri and
 * emit it on the same socket. socket is assigned only in connect, so connect must run before any
 * emit, and disconnect removes exactly the listeners connect added before closing.
 */
package com.jalralin.driver.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jalralin.driver.R;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverChatClient {

    /**
     * Receives everything parsed from server events; uuid is an empty string for the separate
     * order events, which carry none, and is filled in for commands arriving through order_event.
     */
    public interface DriverChatListener {
        void onLastMessages(String messagesOwner, List<HashMap<String, String>> messages);
        void onUnreadMessages(List<HashMap<String, String>> messages);
        void onChatMessage(String sender, String senderTime, String senderRole, String message, String receiverType, boolean newMsg);
        void onOfferOrder(String orderId, String callsign, String tenantLogin, Integer offerSec, String uuid);
        void onOrderRejected(String orderId, String callsign, String tenantLogin, String uuid);
        void onOrderUpdated(String orderId, String callsign, String tenantLogin, String uuid);
        void onWorkerRejectedFromOrder(String orderId, String callsign, String tenantLogin, String uuid);
        void onResponse(String uuid, String info, int setResult, JSONObject costData);
        void onPhotoControlRequested(String uuid);
        void onOfferOnCompletion(int orderId, String callsign, String tenantLogin, int offerSec, String uuid);
        void onOrderCompleted(String orderId, String callsign, String tenantLogin, String uuid);
        void onOrderListItemAdded(String type, String orderId, String uuid);
        void onOrderListItemRemoved(String type, String orderId, String uuid);
        void onPreorderConfirmed(String orderId, String callsign, String tenantLogin, Integer confirmSec, String uuid);
        void onDeviceInfoChanged(String newDeviceInfo);
    }

    private Service service;
    private Driver driver;
    /**
     * Null until connect runs; each connect call builds a new socket and overwrites this field.
     */
    private Socket socket;
    private Context context;
    private DriverChatListener callback;

    /**
     * Only stores its arguments; no connection is opened until connect.
     */
    public DriverChatClient(Context context, DriverChatListener callback, Driver workerObj, Service serviceObj) {
        driver = workerObj;
        service = serviceObj;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Throws NullPointerException if connect has not run yet.
     */
    @SuppressWarnings("unused")
    public boolean isConnected() {
        return socket.connected();
    }

    public void connect() {

        try {
            // forceNew makes a new manager instead of reusing a cached one for the same address;
            // reconnection retries starting one second apart with no practical limit on attempts.
            IO.Options connOpts = new IO.Options();
            connOpts.forceNew = true;
            connOpts.reconnection = true;
            connOpts.reconnectionDelay = 1000;
            connOpts.reconnectionAttempts = Integer.MAX_VALUE;
            socket = IO.socket("https://chat.example:3003", connOpts);
        } catch (URISyntaxException e) {
            // A malformed address ends connect with an unchecked exception, before any listener is
            // registered.
            throw new RuntimeException(e);
        }

        // Listeners are attached before socket.connect so events sent right after the handshake,
        // such as send_client_data, are not missed.
        socket.on("send_client_data", clientDataListener);
        socket.on("new_message", newMessageListener);
        socket.on("unreaded_message", unreadedMessageListener);
        socket.on("last_messages", lastMessagesListener);
        socket.on("offer_order", offerOrderListener);
        socket.on("offer_on_completion_order", offerOnCompletionListener);
        socket.on("update_order", updateOrderListener);
        socket.on("reject_order", rejectOrderListener);
        socket.on("reject_worker_from_order", rejectWorkerListener);
        socket.on("response", responseListener);
        socket.on("order_event", orderEventListener);
        socket.on("photo_control_event", photoControlListener);
        socket.on("disconnect_force", disconnectForceListener);

        socket.connect();
    }

    /**
     * receiver_id is the callsign for the worker channel and the city id for any other receiver
     * type, both parsed as integers. A non-numeric value or a missing driver field is printed and
     * nothing is sent. message_time is local time as day.month hour:minute, with no year.
     */
    @SuppressWarnings("unused")
    public void sendMessage(String receiverType, String body) {
        JSONObject sendDataObj;

        try {
            sendDataObj = new JSONObject()
                    .put("receiver_type", receiverType)
                    .put("receiver_id", receiverType.equals("worker") ? Integer.valueOf(driver.getCallsign()) : Integer.valueOf(driver.getCityId()))
                    .put("city_id", Integer.valueOf(driver.getCityId()))
                    .put("message", body)
                    .put("message_time", new SimpleDateFormat("dd.MM HH:mm").format(new Date()));
            socket.emit("new_message", sendDataObj);
        }
        catch (JSONException | NullPointerException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits {"result":1} on an event whose name is the argument; photoControlListener passes a
     * request uuid here. Only JSONException is caught, so calling this before connect throws
     * NullPointerException.
     */
    @SuppressWarnings("UnusedParameters")
    public void acknowledge(String event) {
        JSONObject sendDataObj;

        try {
            sendDataObj = new JSONObject()
                    .put("result", 1);
            socket.emit(event, sendDataObj);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply arrives as unreaded_message and is handled by unreadedMessageListener. Only here
     * is the callsign trimmed before parsing, so surrounding spaces do not stop it from parsing.
     */
    public void requestUnreadedMessages() {
        JSONObject sendDataObj;

        try {
            sendDataObj = new JSONObject()
                    .put("tenant_login", service.getUri())
                    .put("client_type", "worker")
                    .put("client_id", Integer.valueOf(driver.getCallsign().trim()));
            socket.emit("get_unreaded_message", sendDataObj);
        }
        catch (JSONException | NullPointerException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android's org.json, put with a null value removes the key, so sender_id and sender_type
     * are left out of the emitted object rather than sent as null.
     */
    public void markMessagesRead() {
        JSONObject sendDataObj;

        try {
            sendDataObj = new JSONObject()
                    .put("tenant_login", service.getUri())
                    .put("city_id", Integer.valueOf(driver.getCityId()))
                    .put("sender_id", null)
                    .put("sender_type", null)
                    .put("receiver_id", Integer.valueOf(driver.getCallsign()))
                    .put("receiver_type", "worker");
            socket.emit("message_is_readed", sendDataObj);
        }
        catch (JSONException | NullPointerException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply arrives as last_messages, limited to ten entries; receiver_id is chosen from
     * receiverType as in sendMessage.
     */
    public void requestLastMessages(String receiverType) {
        JSONObject sendDataObj;

        try {
            sendDataObj = new JSONObject()
                    .put("tenant_login", service.getUri())
                    .put("receiver_id", receiverType.equals("worker") ? Integer.valueOf(driver.getCallsign()) : Integer.valueOf(driver.getCityId()))
                    .put("receiver_type", receiverType)
                    .put("city_id", Integer.valueOf(driver.getCityId()))
                    .put("count", 10);
            socket.emit("get_last_messages", sendDataObj);
        }
        catch (JSONException | NullPointerException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages back from an already shown message; lastTimestamp is sent reduced by one, so passing
     * 1000 sends last_timestamp 999.
     */
    public void requestHistoryMessages(String receiverType, long lastTimestamp) {
        JSONObject sendDataObj;

        try {
            sendDataObj = new JSONObject()
                    .put("tenant_login", service.getUri())
                    .put("receiver_id", receiverType.equals("worker") ? Integer.valueOf(driver.getCallsign()) : Integer.valueOf(driver.getCityId()))
                    .put("receiver_type", receiverType)
                    .put("city_id", Integer.valueOf(driver.getCityId()))
                    .put("last_timestamp", lastTimestamp - 1)
                    .put("count", 10);
            socket.emit("get_history_messages", sendDataObj);
        }
        catch (JSONException | NullPointerException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the same listener instances connect registered, so no handler runs for late events,
     * then closes the socket. Any error, including the NullPointerException when connect never
     * ran, is printed and swallowed.
     */
    public void disconnect() {

        try {
            Log.d("DRIVER_CHAT", "disconnect");

            socket.off("send_client_data", clientDataListener);
            socket.off("new_message", newMessageListener);
            socket.off("unreaded_message", unreadedMessageListener);
            socket.off("last_messages", lastMessagesListener);
            socket.off("offer_order", offerOrderListener);
            socket.off("offer_on_completion_order", offerOnCompletionListener);
            socket.off("update_order", updateOrderListener);
            socket.off("reject_order", rejectOrderListener);
            socket.off("reject_worker_from_order", rejectWorkerListener);
            socket.off("response", responseListener);
            socket.off("photo_control_event", photoControlListener);
            socket.off("order_event", orderEventListener);
            socket.off("disconnect_force", disconnectForceListener);

            socket.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners are fields so the same instances can be handed to off in disconnect; field
     * initializers run at construction, so they are set before connect registers them.
     */
    private Emitter.Listener clientDataListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            String[] FIO;
            String familyName, givenName = "", patronymicName = "";

            try {
                // The name is split on single spaces: X Y Z gives family X, given Y, patronymic Z.
                // Any other count of parts keeps only the first as family name, so X Y sends X
                // with empty given and patronymic.
                FIO = driver.getName().split(" ");
                familyName = FIO[0];
                if (FIO.length == 3) {
                    givenName = FIO[1];
                    patronymicName = FIO[2];
                }

                // Registers this session with the server. client_id is the raw callsign string
                // while city_arr holds the city id parsed as an integer, so a non-numeric city id
                // drops the whole registration. socket.id() is the current session id, which
                // exists because this runs in reply to a server event.
                socket.emit("save_client_data", new JSONObject()
                        .put("client_type", "worker")
                        .put("client_id", driver.getCallsign())
                        .put("client_role", context.getString(R.string.chat_driver))
                        .put("client_f", familyName)
                        .put("client_i", givenName)
                        .put("client_o", patronymicName)
                        .put("city_arr", new JSONArray().put(Integer.valueOf(driver.getCityId())))
                        .put("tenant_login", service.getUri())
                        .put("socket_id", socket.id())
                        .put("device", "android")
                        .put("device_info", "android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL)
                );
            }
            catch (JSONException | NullPointerException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Messages whose sender_id equals this driver's callsign are not forwarded; the comparison is
     * between strings, since getString converts a numeric id. newMsg is always true here.
     */
    private Emitter.Listener newMessageListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            // The payload must be a JSONObject; a missing field drops the message after printing
            // the error.
            JSONObject data = (JSONObject)args[0];

            try {
                if (!data.getString("sender_id").equals(driver.getCallsign()))
                    callback.onChatMessage(
                            data.getString("sender_f") + " " + data.getString("sender_i"),
                            data.getString("time"),
                            data.getString("sender_role"),
                            data.getString("message"),
                            data.getString("receiver_type"),
                            true
                    );
            }
            catch (JSONException | NullPointerException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Walks the array from last to first, so the callback list is in reverse server order.
     * Collection stops at the first element, counted from the end, whose receiver_type is not
     * worker; an element with a missing field is skipped and the walk goes on. onUnreadMessages is
     * called even with an empty list.
     */
    private Emitter.Listener unreadedMessageListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONArray data = (JSONArray)args[0];
            List<HashMap<String, String>> unreadedMsgsList = new ArrayList<>();
            HashMap<String, String> message;

            if (data.length() > 0) {
                for (int msgIdx = data.length() - 1; msgIdx >= 0; msgIdx--) {
                    try {
                        JSONObject messageObj = data.getJSONObject(msgIdx);
                        if (messageObj.getString("receiver_type").equals("worker")) {
                            message = new HashMap<>();
                            // user reads as sender_time, family name, given name and role in
                            // parentheses, for example 10:15 X Y (role).
                            message.put("user", messageObj.getString("sender_time") + " " + messageObj.getString("sender_f") + " " + messageObj.getString("sender_i") + " (" + messageObj.getString("sender_role") + ")");
                            message.put("message", messageObj.getString("message"));
                            message.put("timestamp", messageObj.getString("timestamp"));
                            message.put("sender_id", messageObj.getString("sender_id"));
                            unreadedMsgsList.add(message);
                        }
                        else
                            break;
                    } catch (JSONException | NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            callback.onUnreadMessages(unreadedMsgsList);
        }
    };

    /**
     * Reversed like the unread list but keeps every receiver type. messagesOwner stays worker for
     * an empty array; otherwise it ends as the receiver_type of the last element processed, the
     * array's first, unless that element fails before the assignment.
     */
    private Emitter.Listener lastMessagesListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONArray data = (JSONArray)args[0];
            List<HashMap<String, String>> lastMsgsList = new ArrayList<>();
            HashMap<String, String> message;
            String messagesOwner = "worker";

            if (data.length() > 0) {
                for (int msgIdx = data.length() - 1; msgIdx >= 0; msgIdx--) {
                    try {
                        JSONObject messageObj = data.getJSONObject(msgIdx);
                        message = new HashMap<>();
                        message.put("user", messageObj.getString("sender_time") + " " + messageObj.getString("sender_f") + " " + messageObj.getString("sender_i") + " (" + messageObj.getString("sender_role") + ")");
                        message.put("sender_time", messageObj.getString("sender_time"));
                        message.put("message", messageObj.getString("message"));
                        message.put("timestamp", messageObj.getString("timestamp"));
                        message.put("receiver_type", messageObj.getString("receiver_type"));
                        message.put("sender_id", messageObj.getString("sender_id"));
                        lastMsgsList.add(message);

                        messagesOwner = messageObj.getString("receiver_type");
                    } catch (JSONException | NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            callback.onLastMessages(messagesOwner, lastMsgsList);
        }
    };

    /**
     * args[0] is parsed again from its string form, so both a JSONObject and JSON text are
     * accepted. This event carries no timer or uuid, so 0 and an empty uuid are passed; the
     * offer_order command inside order_event supplies both.
     */
    private Emitter.Listener offerOrderListener = new Emitter.Listener() {

        @SuppressWarnings("NullableProblems")
        @Override
        public void call(Object... args) {
            JSONObject data;

            if (args[0] != null) {
                try {
                    data = new JSONObject(args[0].toString());
                    callback.onOfferOrder(data.getString("order_id"), data.getString("callsign"),
                            data.getString("tenant_login"), 0, "");
                }
                catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * order_id and offer_sec are read as ints from the nested params object. A missing or
     * non-numeric field is caught by the inner catch and the offer is dropped; the outer catch
     * only sees a payload that is not valid JSON.
     */
    private Emitter.Listener offerOnCompletionListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONObject data;

            if (args[0] != null) {
                try {
                    data = new JSONObject(args[0].toString());
                    try {
                        Log.d("TESTING3", "offer_on_completion_order");
                        callback.onOfferOnCompletion(data.getJSONObject("params").getInt("order_id"),
                                data.getString("worker_callsign"), data.getString("tenant_login"),
                                data.getJSONObject("params").getInt("offer_sec"), data.getString("uuid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Same shape as offerOrderListener: the payload is parsed again from text and an empty uuid is
     * passed because this event has none.
     */
    private Emitter.Listener updateOrderListener = new Emitter.Listener() {

        @SuppressWarnings("NullableProblems")
        @Override
        public void call(Object... args) {
            JSONObject data;

            if (args[0] != null) {
                try {
                    data = new JSONObject(args[0].toString());
                    callback.onOrderUpdated(data.getString("order_id"), data.getString("callsign"),
                            data.getString("tenant_login"), "");
                }
                catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Same shape again, forwarding a rejection of the order with an empty uuid.
     */
    private Emitter.Listener rejectOrderListener = new Emitter.Listener() {

        @SuppressWarnings("NullableProblems")
        @Override
        public void call(Object... args) {
            JSONObject data;

            if (args[0] != null) {
                try {
                    data = new JSONObject(args[0].toString());
                    callback.onOrderRejected(data.getString("order_id"), data.getString("callsign"),
                            data.getString("tenant_login"), "");
                }
                catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Same shape, forwarding removal of this worker from the order with an empty uuid.
     */
    private Emitter.Listener rejectWorkerListener = new Emitter.Listener() {

        @SuppressWarnings("NullableProblems")
        @Override
        public void call(Object... args) {
            JSONObject data;

            if (args[0] != null) {
                try {
                    data = new JSONObject(args[0].toString());
                    callback.onWorkerRejectedFromOrder(data.getString("order_id"), data.getString("callsign"),
                            data.getString("tenant_login"), "");
                }
                catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Matches a server reply to an earlier request by its uuid and forwards the info string with
     * it.
     */
    private Emitter.Listener responseListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject)args[0];
            JSONObject costData = null;

            try {
                try {
                    // cost_data is optional. When result or cost_data is missing, null is passed
                    // as costData.
                    costData = data.getJSONObject("result").getJSONObject("cost_data");
                } catch (Exception ignored) {}

                Log.d("ON_RESPONSE", data.toString());
                // set_result must be an int, or the whole response is dropped.
                callback.onResponse(
                        data.getString("uuid"), data.getString("info"),
                        data.getJSONObject("result").getInt("set_result"), costData
                );
            }
            catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only forwards new_device_info to the callback; the socket itself is not disconnected here.
     */
    private Emitter.Listener disconnectForceListener = new Emitter.Listener() {

        @Override
        public void call(Object... args){
            JSONObject data = (JSONObject)args[0];

            try {
                callback.onDeviceInfoChanged(data.getString("new_device_info"));
            }
            catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The uuid is acknowledged on the socket before the callback runs, so the reply is already
     * sent even if the callback throws.
     */
    private Emitter.Listener photoControlListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject)args[0];

            try {
                String uuid = data.getString("uuid");
                acknowledge(uuid);
                callback.onPhotoControlRequested(uuid);
            }
            catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Dispatches on command. Order fields sit in the nested params object while worker_callsign,
     * tenant_login and uuid are top-level. Unknown commands fall through the switch and are
     * ignored, and any missing field aborts only this event.
     */
    private Emitter.Listener orderEventListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject)args[0];
            Log.d("UPDATE_OWN_ORDER", data.toString());

            try {
                switch (data.getString("command")) {
                    case "offer_order":
                        // Unlike the separate offer_order event, this path supplies offer_sec and
                        // a real uuid.
                        callback.onOfferOrder(data.getJSONObject("params").getString("order_id"), data.getString("worker_callsign"), data.getString("tenant_login"), data.getJSONObject("params").getInt("offer_sec"), data.getString("uuid"));
                        break;
                    case "offer_on_completion_order":
                        // order_id is read as an int here, matching onOfferOnCompletion's
                        // signature, while the other commands read it as a string.
                        callback.onOfferOnCompletion(data.getJSONObject("params").getInt("order_id"), data.getString("worker_callsign"), data.getString("tenant_login"), data.getJSONObject("params").getInt("offer_sec"), data.getString("uuid"));
                        break;
                    case "reject_order":
                        callback.onOrderRejected(data.getJSONObject("params").getString("order_id"), data.getString("worker_callsign"), data.getString("tenant_login"), data.getString("uuid"));
                        break;
                    case "update_order":
                        callback.onOrderUpdated(data.getJSONObject("params").getString("order_id"), data.getString("worker_callsign"), data.getString("tenant_login"), data.getString("uuid"));
                        break;
                    case "reject_worker_from_order":
                        callback.onWorkerRejectedFromOrder(data.getJSONObject("params").getString("order_id"), data.getString("worker_callsign"), data.getString("tenant_login"), data.getString("uuid"));
                        break;
                    // List changes carry a list type and order id but no callsign or tenant.
                    case "order_list_add_item":
                        callback.onOrderListItemAdded(data.getJSONObject("params").getString("type"), data.getJSONObject("params").getString("order_id"), data.getString("uuid"));
                        break;
                    case "order_list_del_item":
                        callback.onOrderListItemRemoved(data.getJSONObject("params").getString("type"), data.getJSONObject("params").getString("order_id"), data.getString("uuid"));
                        break;
                    case "complete_order":
                        callback.onOrderCompleted(data.getJSONObject("params").getString("order_id"), data.getString("worker_callsign"), data.getString("tenant_login"), data.getString("uuid"));
                        break;
                    case "confirm_preorder":
                        // confirm_sec must be numeric; otherwise the whole confirmation is
                        // dropped.
                        callback.onPreorderConfirmed(data.getJSONObject("params").getString("order_id"), data.getString("worker_callsign"), data.getString("tenant_login"), data.getJSONObject("params").getInt("confirm_sec"), data.getString("uuid"));
                        break;
                }
            }
            catch (JSONException | NullPointerException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

}
