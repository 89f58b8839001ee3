// Stand-in for the SDK's own server (not the vendor's code): an HTTPS server on 127.0.0.1, at the
// port of the base URL in settings.properties, answering every endpoint TextResource names in the
// shape the SDK parses. It speaks plain HTTP/1.1 over a TLS server socket itself, because
// com.sun.net.httpserver rewrites header names ("Set-cookie") and the SDK reads "Set-Cookie". It answers from the data it holds in files/ (the L-14 ad data, the
// templates, pages, images and a movie) and from what each request carries (the login and its
// session cookie), and keeps every request it received so that a run can print them.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.TextResource;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdServer {
    private static final String OK = "{\"status\":true,\"error_code\":\"100000000\"}";
    private static final String ACCEPTED = "{\"error_code\":\"100000000\"}";

    private static AdServer instance;

    private final String base = AdConstants.Environment2.SANDBOX.getBaseUrl();
    private final File files = new File("stubs/standin/files");
    private final Map<String, TextResource> endpoints = new HashMap<String, TextResource>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<TextResource, String> replies = new ConcurrentHashMap<TextResource, String>();
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<String, Boolean>();
    private int sessionCount = 0;

    /** A request as the server received it: query and form parameters together. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /**
     * Starts the server once for this process, with the key in the PKCS12 file named by the
     * system property stub.keystore (password stub.storepass), and returns it.
     */
    public static synchronized AdServer start() throws Exception {
        if (instance == null) {
            instance = new AdServer();
        }
        return instance;
    }

    private AdServer() throws Exception {
        for (TextResource endpoint : TextResource.values()) {
            endpoints.put(URI.create(endpoint.getText()).getPath(), endpoint);
        }
        char[] password = System.getProperty("stub.storepass", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"));
        keys.load(in, password);
        in.close();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        final ServerSocket listener = tls.getServerSocketFactory()
                .createServerSocket(URI.create(base).getPort(), 50, InetAddress.getByName("127.0.0.1"));
        final ExecutorService workers = Executors.newCachedThreadPool();
        workers.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = listener.accept();
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                exchange(socket);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
    }

    /** Every request received since the last clear, in order. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<Request>(received);
        }
    }

    /** The requests received at one endpoint. */
    public List<Request> received(TextResource endpoint) {
        List<Request> found = new ArrayList<Request>();
        for (Request request : received()) {
            if (endpoint == endpoints.get(request.path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Answers the endpoint with this JSON instead of its usual reply, until the next clear. */
    public void replyWith(TextResource endpoint, String json) {
        replies.put(endpoint, json);
    }

    /** Forgets the requests received, the replies set and the sessions. */
    public void clear() {
        received.clear();
        replies.clear();
        sessions.clear();
    }

    private void serve(Exchange exchange) throws Exception {
        String path = exchange.path;
        Map<String, String> params = parse(exchange.query);
        params.putAll(parse(new String(exchange.body, "UTF-8")));
        received.add(new Request(exchange.method, path, params));
        if (path.startsWith("/files/") || path.startsWith("/img/assets/")) {
            File file = new File(files, path.substring(path.indexOf('/', 1) + 1).replace("assets/", ""));
            if (!file.isFile() || path.contains("..")) {
                send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            } else {
                send(exchange, 200, "application/octet-stream", read(new FileInputStream(file)));
            }
            return;
        }
        TextResource endpoint = endpoints.get(path);
        if (endpoint == null) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        String reply = replies.get(endpoint);
        if (reply != null) {
            json(exchange, reply);
            return;
        }
        switch (endpoint) {
        case RECOMMEND_LA1_LOGIN:
        case RECOMMEND_LA1_UNKNOWN_LOGIN:
        case REWARD_RA1_LOGIN:
            if ("GET".equals(exchange.method)) {
                // A web view's login: on to the page named by rturl.
                redirect(exchange, URLDecoder.decode(params.get("rturl"), "UTF-8"));
            } else {
                login(exchange, endpoint, params);
            }
            break;
        case RECOMMEND_LA2_LOGIN_CHECK:
        case REWARD_RA3_LOGIN_CHECK:
            String cookie = exchange.headers.get("cookie");
            boolean loggedIn = false;
            for (String session : sessions.keySet()) {
                loggedIn |= cookie != null && cookie.contains(session);
            }
            json(exchange, "{\"status\":true,\"login_status\":" + loggedIn + ",\"category_id\":\"10\",\"country_code\":\"JP\"}");
            break;
        case RECOMMEND_L14_APP_DATA_FOR_DISPLAY:
        case RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY:
            json(exchange, adData());
            break;
        case RECOMMEND_L15_APP_GET_DISP_TEMPLATE:
        case RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE:
            JSONArray templates = new JSONArray();
            for (String name : files.list()) {
                if (name.startsWith("tpl") && name.endsWith(".html")) {
                    templates.put(new JSONObject().put("path", name).put("file_name", name).put("url", base + "/files/" + name));
                }
            }
            json(exchange, new JSONObject().put("list", templates).toString());
            break;
        case APP_A1_APP_INFO:
        case RECOMMEND_L7_APP_PACKAGE_INDEX:
        case REWARD_R9_APP_INSTALLED_APPLIID_INDEX:
            json(exchange, apps(endpoint));
            break;
        case RECOMMEND_L2_APP_INDEX:
        case RECOMMEND_L2_UNKNOWN_APP_INDEX:
            page(exchange, "l2.html");
            break;
        case REWARD_R3_APP_INDEX:
            page(exchange, "r3.html");
            break;
        case RECOMMEND_L16_APP_MOVIE_END:
            page(exchange, "l16.html");
            break;
        case RECOMMEND_L5_APP_CLICK_REGIST:
        case RECOMMEND_L5_UNKNOWN_APP_CLICK_REGIST:
            // The click is registered, and the browser goes on to the store.
            redirect(exchange, base + "/files/store.html");
            break;
        case REWARD_R1_APP_INSTALL:
            json(exchange, "{\"status\":true,\"error_code\":\"100000000\",\"campaign_flg\":\"1\"}");
            break;
        case RECOMMEND_L12_APP_READ_REGUSTREAD:
        case RECOMMEND_L12_UNKNOWN_APP_READ_REGUSTREAD:
        case ANALYSIS_AN2_LIST_REGIST:
        case ANALYSIS_AN2_UNKNOWN_LIST_REGIST:
        case ANALYSIS_AN3_CLICK_REGIST:
        case ANALYSIS_AN3_UNKNOWN_CLICK_REGIST:
        case ANALYSIS_AN4_MOVIE_REGIST:
            json(exchange, ACCEPTED);
            break;
        default:
            json(exchange, OK);
            break;
        }
    }

    /**
     * A login needs the app key (sent as udid); the reward login also the user id and a
     * signature. It starts a session, handed out as the irsess cookie.
     */
    private void login(Exchange exchange, TextResource endpoint, Map<String, String> params) throws IOException {
        boolean reward = endpoint == TextResource.REWARD_RA1_LOGIN;
        if (isEmpty(params.get("udid")) || reward && (isEmpty(params.get("user_id")) || isEmpty(params.get("signature")))) {
            json(exchange, "{\"status\":false,\"error_code\":\"202403001\",\"kind\":\"authorization\"}");
            return;
        }
        String session;
        synchronized (this) {
            session = "irsess=S" + (++sessionCount);
        }
        sessions.put(session, true);
        exchange.responseHeaders.put("Set-Cookie", session + "; Path=/");
        json(exchange, OK);
    }

    private String adData() throws IOException {
        return new String(read(new FileInputStream(new File(files, "l14.json"))), "UTF-8")
                .replace("{{BASE_ENCODED}}", URLEncoder.encode(base, "UTF-8")).replace("{{BASE}}", base);
    }

    /** The apps of the ad data, in the shape each list endpoint has. */
    private String apps(TextResource endpoint) throws Exception {
        JSONArray ads = new JSONObject(adData()).getJSONArray("list");
        JSONArray list = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            JSONObject app = new JSONObject().put("default_package", ad.getString("default_package"));
            if (endpoint == TextResource.RECOMMEND_L7_APP_PACKAGE_INDEX) {
                list.put(app.put("ad_id", String.valueOf(ad.getInt("ad_id"))));
            } else if (endpoint == TextResource.APP_A1_APP_INFO) {
                list.put(app.put("appli_id", ad.getString("appli_id")));
            } else {
                list.put(new JSONObject().put("appli_info", app.put("appli_id", ad.getString("appli_id"))));
            }
        }
        return new JSONObject().put("list", list).toString();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (IllegalArgumentException e) {
                    // sent unencoded: kept as it is
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                params.put(pair.substring(0, eq), value);
            }
        }
        return params;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private void page(Exchange exchange, String name) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", read(new FileInputStream(new File(files, name))));
    }

    private static void json(Exchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes("UTF-8"));
    }

    private static void redirect(Exchange exchange, String location) {
        exchange.responseHeaders.put("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private static void send(Exchange exchange, int status, String type, byte[] body) {
        exchange.status = status;
        exchange.responseHeaders.put("Content-Type", type);
        exchange.response = body;
    }

    /** Reads one request from the socket, answers it and closes the connection. */
    private void exchange(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] requestLine = line(in).split(" ");
            Exchange exchange = new Exchange();
            exchange.method = requestLine[0];
            URI target = URI.create(requestLine[1]);
            exchange.path = target.getPath();
            exchange.query = target.getRawQuery();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                exchange.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            String length = exchange.headers.get("content-length");
            exchange.body = new byte[length == null ? 0 : Integer.parseInt(length)];
            for (int done = 0; done < exchange.body.length; ) {
                done += in.read(exchange.body, done, exchange.body.length - done);
            }
            try {
                serve(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + exchange.status + (exchange.status < 400 ? " OK" : " Error") + "\r\n");
            for (Map.Entry<String, String> header : exchange.responseHeaders.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(exchange.response.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes("UTF-8"));
            out.write(exchange.response);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** One request and the answer being made to it. */
    private static final class Exchange {
        String method;
        String path;
        String query;
        final Map<String, String> headers = new HashMap<String, String>();
        byte[] body;
        int status = 200;
        final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
        byte[] response = new byte[0];
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
