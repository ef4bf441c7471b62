/*
 * The dispatch and chat socket of the replacement server (stubs/server, not the real service):
 * socket.io over HTTPS at chat.example:3003, served by netty-socketio, for util/DriverChatClient.
 * On each connection it asks the client who it is (send_client_data); the client's
 * save_client_data names the tenant and the driver's callsign, and from then on the client stands
 * for that driver (client(tenant, callsign)). A later event is one EventHandler: on("event", ...);
 * a command that the app acknowledges under its uuid waits with expectAck. The socket server
 * itself is started once for the whole run and serves the current test's Dispatch: netty takes
 * seconds to let a port go, and each test would wait for it. A test class that runs in another
 * Robolectric sandbox (another graphics mode) has these classes anew: its start stops the other
 * sandbox's server through the handover that each start leaves in the system properties.
 */
package replacement;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Dispatch {

    /** Answers one event that a client emitted. */
    public interface EventHandler {
        void handle(Client client, JSONObject data) throws Exception;
    }

    /** One connected app; tenant and callsign are set once it said who it is. */
    public static final class Client {
        public final SocketIOClient socket;
        public String tenant;
        public String callsign;
        public JSONObject identity;

        Client(SocketIOClient socket) {
            this.socket = socket;
        }

        public void emit(String event, Object data) {
            socket.sendEvent(event, plain(data));
        }
    }

    private final Replacement server;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();
    private final List<EventHandler> identified = new ArrayList<>();
    private final Map<UUID, Client> clients = new ConcurrentHashMap<>();
    private static SocketIOServer io;
    private static volatile Dispatch current;
    private static final java.util.Set<String> listened = new java.util.HashSet<>();
    private static final String HANDOVER = "replacement.dispatch.handover";
    private final List<String> acks = new ArrayList<>();

    Dispatch(Replacement server) {
        this.server = server;
        on("save_client_data", this::identify);
    }

    public void on(String event, EventHandler handler) {
        handlers.put(event, handler);
        synchronized (Dispatch.class) {
            if (current == this && listened.add(event)) listen(event);
        }
    }

    /** Runs handler (with save_client_data's payload) each time a client has said who it is. */
    public void onIdentified(EventHandler handler) {
        identified.add(handler);
    }

    /** The connected clients. */
    public List<Client> clients() {
        return new ArrayList<>(clients.values());
    }

    /** The connected client that stands for this driver, or null. */
    public Client client(String tenant, String callsign) {
        for (Client client : clients.values()) {
            if (tenant.equals(client.tenant) && callsign.equals(client.callsign)) return client;
        }
        return null;
    }

    /** Runs then (under the server's lock) when the app acknowledges uuid, once. */
    public void expectAck(String uuid, Runnable then) {
        acks.add(uuid);
        io.addEventListener(uuid, Object.class, (socket, data, ack) -> {
            io.removeAllListeners(uuid);
            synchronized (server) {
                then.run();
            }
        });
    }

    private void identify(Client client, JSONObject data) throws Exception {
        String tenant = data.optString("tenant_login");
        String callsign = data.optString("client_id");
        if (server.state.driver(tenant, callsign) == null) {
            client.socket.disconnect();
            return;
        }
        client.tenant = tenant;
        client.callsign = callsign;
        client.identity = data;
        for (EventHandler handler : identified) handler.handle(client, data);
    }

    void start() throws Exception {
        InternalLoggerFactory.setDefaultFactory(JdkLoggerFactory.INSTANCE);
        synchronized (Dispatch.class) {
            if (io == null) {
                Object handover = System.getProperties().get(HANDOVER);
                if (handover instanceof Runnable) ((Runnable) handover).run();
                io = Replacement.bind(() -> {
                    Configuration config = new Configuration();
                    config.setHostname(InetAddress.getByName("chat.example").getHostAddress());
                    config.setPort(3003);
                    config.setKeyStoreFormat("PKCS12");
                    // a port that another sandbox's server has just let go is bound again at once
                    config.getSocketConfig().setReuseAddress(true);
                    config.setKeyStore(new FileInputStream(Replacement.KEYSTORE));
                    config.setKeyStorePassword(Replacement.PASSWORD);
                    SocketIOServer socketServer = new SocketIOServer(config);
                    socketServer.addConnectListener(socket -> {
                        Dispatch dispatch = current;
                        if (dispatch == null) {
                            socket.disconnect();
                            return;
                        }
                        dispatch.clients.put(socket.getSessionId(), new Client(socket));
                        socket.sendEvent("send_client_data");
                    });
                    socketServer.addDisconnectListener(socket -> {
                        Dispatch dispatch = current;
                        if (dispatch != null) dispatch.clients.remove(socket.getSessionId());
                    });
                    try {
                        socketServer.start();
                    } catch (Exception e) {
                        socketServer.stop();
                        throw e;
                    }
                    return socketServer;
                });
                System.getProperties().put(HANDOVER, (Runnable) () -> {
                    synchronized (Dispatch.class) {
                        if (io != null) io.stop();
                        io = null;
                        listened.clear();
                    }
                });
            }
            current = this;
            for (String event : handlers.keySet()) {
                if (listened.add(event)) listen(event);
            }
        }
    }

    /** Ends this test's connections; the server stays for the next test. */
    void stop() {
        synchronized (Dispatch.class) {
            if (current == this) current = null;
            for (String uuid : acks) io.removeAllListeners(uuid);
            for (SocketIOClient socket : io.getAllClients()) socket.disconnect();
        }
        clients.clear();
    }

    private static void listen(String event) {
        io.addEventListener(event, Object.class, (socket, data, ack) -> {
            Dispatch dispatch = current;
            if (dispatch == null) return;
            Client client = dispatch.clients.get(socket.getSessionId());
            EventHandler handler = dispatch.handlers.get(event);
            if (client == null || handler == null) return;
            synchronized (dispatch.server) {
                handler.handle(client, (JSONObject) json(data));
            }
        });
    }

    /** Jackson's maps and lists, as the socket delivers a payload, into org.json. */
    static Object json(Object value) throws Exception {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), json(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) array.put(json(item));
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }

    /** org.json into maps and lists, which the socket sends as JSON. */
    static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).opt(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
