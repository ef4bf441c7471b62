/*
 * Replacement of the servers the app talks to (a stand-in for the real service, run inside the test
 * JVM): the driver API over HTTPS on port 8088, reached as driver-api.example (Retrofit through
 * RoboSpice) and api.example (ApiClient), both under /v3/api/<action>; the geo services (Geo) on
 * the default ports 443 and 80 of their hosts; and the dispatch and chat socket (Dispatch). The
 * run points those names at this machine: pom.xml's Surefire argLine gives the JVM
 * stubs/server/hosts (as target/hosts, at the work tree's own loopback address, which the
 * servers bind by resolving the names) and trusts stubs/server/replacement.p12, their own key.
 *
 * Every answer is computed from the request and the State, which starts from state.json at each
 * start. A test uses it as a rule (started before and stopped after each test):
 *     @Rule public final Replacement server = new Replacement();
 * and reads or changes server.state. A later endpoint is one Handler, registered by its area's
 * install method in the constructor below: server.api("action", call -> ok(...)).
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Replacement extends ExternalResource {

    static final File DIR = new File("stubs/server/replacement");
    static final String KEYSTORE = "stubs/server/replacement.p12";
    static final String PASSWORD = "replacement";

    /** Answers one request: the whole JSON body (see ok and answer), an XML text, or a PNG's bytes. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** One request: its path, headers and parameters (query string and url-encoded form). */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        /** The files of a multipart form by part name, and their file names (text parts go to params). */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public final byte[] body;
        public final State state;
        private final HttpExchange exchange;

        Call(HttpExchange exchange, byte[] body, State state) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = body;
            this.state = state;
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        private void multipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                int start = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(start < 0 ? "" : part.substring(0, start));
                if (!name.find()) continue;
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, start));
                byte[] content = part.substring(start + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0))
                        .getBytes(StandardCharsets.ISO_8859_1);
                if (file.find()) {
                    files.put(name.group(1), content);
                    fileNames.put(name.group(1), file.group(1));
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /** A parameter's value, or null when it was not sent. */
        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The tenant named by tenant_login, or null. */
        public JSONObject tenant() {
            return state.tenant(param("tenant_login"));
        }

        /** The driver named by tenant_login and worker_login, or null. */
        public JSONObject driver() {
            return state.driver(param("tenant_login"), param("worker_login"));
        }
    }

    /** The API's envelope for a done request: info OK and the result. */
    public static JSONObject ok(Object result) {
        return envelope(0, "OK", result);
    }

    /** The API's envelope for a refused one: the reason in info, no result. */
    public static JSONObject answer(String info) {
        return envelope(1, info, JSONObject.NULL);
    }

    private static JSONObject envelope(int code, String info, Object result) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code).put("info", info).put("result", result == null ? JSONObject.NULL : result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    public State state;
    public final Dispatch dispatch = new Dispatch(this);
    private final Map<String, Handler> routes = new HashMap<>();
    private final java.util.Set<String> pages = new java.util.HashSet<>();
    private HttpsServer api;
    private HttpsServer web;
    private HttpServer plain;
    private ExecutorService workers;

    public Replacement() {
        SignIn.install(this);
        Parkings.install(this);
        Orders.install(this);
        Inspection.install(this);
        Cards.install(this);
        Sos.install(this);
        Reports.install(this);
        Profile.install(this);
        Trip.install(this);
        Street.install(this);
        Geo.install(this);
        Shift.install(this);
        Chat.install(this);
    }

    /** Answers /v3/api/<action> on both API hosts, by GET or POST. */
    public void api(String action, Handler handler) {
        routes.put("/v3/api/" + action, handler);
    }

    /** Answers another path; one that ends with / answers the paths under it that have no handler. */
    public void path(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Answers a path with a page for a browser: the "html" of the handler's answer, as text/html. */
    public void page(String path, Handler handler) {
        routes.put(path, handler);
        pages.add(path);
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public void start() throws Exception {
        state = State.load(new File(DIR, "state.json"));
        SSLContext tls = tls();
        workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-http");
            thread.setDaemon(true);
            return thread;
        });
        api = bind(() -> HttpsServer.create(new InetSocketAddress(InetAddress.getByName("driver-api.example"), 8088), 0));
        api.setHttpsConfigurator(new HttpsConfigurator(tls));
        api.createContext("/", this::serve);
        api.setExecutor(workers);
        api.start();
        // The geo services' hosts, at the default ports of their https and http URLs.
        web = bind(() -> HttpsServer.create(new InetSocketAddress(InetAddress.getByName("geo.taxi-platform.example"), 443), 0));
        web.setHttpsConfigurator(new HttpsConfigurator(tls));
        plain = bind(() -> HttpServer.create(new InetSocketAddress(InetAddress.getByName("maps.googleapis.com"), 80), 0));
        for (HttpServer server : new HttpServer[]{web, plain}) {
            server.createContext("/", this::serve);
            server.setExecutor(workers);
            server.start();
        }
        dispatch.start();
    }

    public void stop() {
        if (api != null) api.stop(0);
        if (web != null) web.stop(0);
        if (plain != null) plain.stop(0);
        if (workers != null) workers.shutdownNow();
        api = null;
        dispatch.stop();
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        Handler handler = routes.containsKey(path) ? routes.get(path) : routes.get(path.substring(0, path.lastIndexOf('/') + 1));
        int status = 200;
        String text;
        Object answer = null;
        if (handler == null) {
            status = 404;
            text = "no handler for " + exchange.getRequestURI().getPath();
            System.err.println("replacement: " + text);
        } else {
            try {
                synchronized (this) {
                    answer = handler.handle(new Call(exchange, body, state));
                    text = pages.contains(path) ? ((JSONObject) answer).getString("html") : answer.toString();
                }
            } catch (Exception e) {
                status = 500;
                text = "replacement: " + e;
                e.printStackTrace();
            }
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status != 200 ? "text/plain"
                : pages.contains(path) ? "text/html; charset=utf-8" : answer instanceof byte[] ? "image/png"
                : answer instanceof String ? "text/xml; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
    }

    interface Binding<T> {
        T bind() throws Exception;
    }

    /** The ports are the fixed ones of the app's URLs: while another run holds one, wait for it. */
    static <T> T bind(Binding<T> binding) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return binding.bind();
            } catch (Exception e) {
                if (!(e instanceof BindException) || attempt == 6000) throw e;
                Thread.sleep(100);
            }
        }
    }
}
