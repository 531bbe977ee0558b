/*
 * Stand-in for the app's backend server, which can't be had here: a small HTTPS server on localhost
 * (the JDK's HttpsServer, with the self-signed certificate that the build makes with keytool) that
 * answers the app's requests from their own input and a little data of its own. It runs inside the
 * JVM of the tests and of the start (StartApp). Settings, as system properties: backend.noAd=true
 * answers /appad with no picture; backend.down=true answers every request 503; backend.chunked=true
 * sends every reply with no length.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    /** "METHOD /path?query" of each request, in order */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static final Path FILES = Paths.get("stubs/backend/files");
    private static final Object[][] CITIES = {
            {"北京", 39.90, 116.41}, {"上海", 31.23, 121.47}, {"广州", 23.13, 113.26},
            {"深圳", 22.54, 114.06}, {"成都", 30.57, 104.07}, {"杭州", 30.27, 120.16}};
    private static HttpsServer server;

    /** starts it once in this JVM, on localhost:port */
    public static synchronized void start(int port) throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", Backend::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            if (Boolean.getBoolean("backend.down")) {
                send(exchange, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                Path file = FILES.resolve(path.substring("/files/".length())).normalize();
                if (!file.getParent().equals(FILES.normalize()) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                }
            } else if (path.equals("/service")) {
                send(exchange, 200, "text/html;charset=utf-8",
                        "<html><body><h1>service</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                JSONObject reply = answer(exchange, path, parse(query));
                if (reply == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json;charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        switch (path) {
            case "/appad":
                return new JSONObject().put("picture", Boolean.getBoolean("backend.noAd") ? "" : "https://" + host + "/files/ad.png");
            case "/index/getCityNameByLocation":
                return city(parse(body(exchange)));
            case "/service/getServiceType": {
                Map<String, String> cookies = cookies(exchange.getRequestHeaders().getFirst("Cookie"));
                if (!cookies.containsKey("member_id") || !cookies.containsKey("type")) {
                    return new JSONObject().put("status", false);
                }
                return new JSONObject().put("status", true).put("member_id", cookies.get("member_id")).put("type", cookies.get("type"));
            }
            case "/wxlogin": {
                String body = body(exchange);
                JSONObject userInfo = query.containsKey("userInfo") ? new JSONObject(query.get("userInfo"))
                        : new JSONObject(body.isEmpty() ? "{}" : body).optJSONObject("userInfo");
                String openid = userInfo == null ? "" : userInfo.optString("openid");
                if (openid.isEmpty()) {
                    return new JSONObject().put("code", 0).put("message", "no openid");
                }
                return new JSONObject().put("code", 1).put("member_id", "wx" + Integer.toHexString(openid.hashCode()))
                        .put("nickname", userInfo.optString("nickname"));
            }
            case "/wechat/topay":
            case "/alipay/topay": {
                String oid = query.get("oid");
                if (oid == null || oid.isEmpty()) {
                    return new JSONObject().put("code", "0").put("message", "no order id");
                }
                return new JSONObject().put("code", "1").put("payInfo", path.startsWith("/wechat")
                        ? wechatPayInfo(oid) : alipayOrder(oid, query.get("type")));
            }
            default:
                return null;
        }
    }

    private static JSONObject city(Map<String, String> form) throws JSONException {
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(form.get("latitude"));
            longitude = Double.parseDouble(form.get("longitude"));
        } catch (NullPointerException | NumberFormatException e) {
            return new JSONObject().put("code", 0);
        }
        Object[] nearest = null;
        double best = Double.MAX_VALUE;
        for (Object[] city : CITIES) {
            double d = Math.pow(latitude - (double) city[1], 2) + Math.pow(longitude - (double) city[2], 2);
            if (d < best) {
                best = d;
                nearest = city;
            }
        }
        return new JSONObject().put("code", 1).put("city", nearest[0]);
    }

    private static JSONObject wechatPayInfo(String oid) throws JSONException {
        String prepayId = "wx" + Integer.toHexString(oid.hashCode());
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The sign is the hex Java hashCode of prepayid, nonce and timestamp, not the MD5 or
        // HMAC-SHA256 signature that WeChat Pay checks. The appid and partnerid are fixed strings,
        // whatever the order.
        return new JSONObject().put("appid", "wxbackendstandin").put("partnerid", "1900000109")
                .put("prepayid", prepayId).put("noncestr", nonce).put("timestamp", timestamp)
                .put("sign", Integer.toHexString((prepayId + nonce + timestamp).hashCode()).toUpperCase());
    }

    private static String alipayOrder(String oid, String type) throws IOException, JSONException {
        String biz = new JSONObject().put("out_trade_no", oid).put("total_amount", "0.01")
                .put("subject", "order " + oid + (type == null ? "" : " (" + type + ")")).toString();
        String order = "app_id=2021000000000000&biz_content=" + URLEncoder.encode(biz, "UTF-8")
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&version=1.0";
        // The sign is the hex Java hashCode of the order string, not the SHA256withRSA signature
        // that sign_type=RSA2 names and Alipay verifies. app_id and total_amount are fixed for
        // every order.
        return order + "&sign=" + Integer.toHexString(order.hashCode());
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new HashMap<>();
        for (String pair : header == null ? new String[0] : header.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return cookies;
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            pairs.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return pairs;
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // a length of 0 makes the JDK server send the body chunked, with no Content-Length
        exchange.sendResponseHeaders(status, Boolean.getBoolean("backend.chunked") ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
