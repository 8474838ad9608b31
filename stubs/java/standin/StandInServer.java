/*
 * Stand-in for the app's remote servers (config, member, pay gateways, game servers) on this machine.
 *
 * One com.sun.net.httpserver server on 127.0.0.1 and a free port. start() points the JVM's http proxy at it, so every
 * http:// URL of the app arrives here in absolute form and is answered by host and path: Java routes for the dynamic
 * endpoints, otherwise a GET serves stubs/www/<host>/<path> (relative to the working directory, the project root).
 * https:// URLs reach it too: start() points the https proxy at a small CONNECT tunnel that leads to an HttpsServer
 * with a certificate made by the JDK's keytool on first start, and makes HttpsURLConnection trust that certificate.
 * State lives in memory. Orders are unpaid unless a test called markPaid(orderNo).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {
    private static final String WWW = "stubs/www/";
    private static final String[] PAY_JSON = {"config.example/red/pay.json", "download.example/gg/qhb/json/qhb.pay.json"};
    private static final String PASS = "standin";

    // the red-packet group game: a packet of 10 yuan in 4 grabs; bots grab one a second, and after the 4th grab
    // the smallest grabber's packet follows once the app's countdown is over
    private static final long PACKET_CENTS = 1000;
    private static final long GRAB_MS = 1000;
    private static final long COUNTDOWN_MS = 6000;
    private static final String[] BOT_NAMES = {"红包小王子", "快乐每一天", "好运来", "追风少年", "糖果", "小鱼儿", "阿杰", "开心果"};
    private static final int BOT_UID = 8001;
    private static final int FIRST_UID = 10001;
    private static final long REWARD_CENTS = 188;
    private static final int ROOMS = 5;

    private static HttpServer server;
    private static int port;
    private static int tunnelPort;
    private static SSLContext clientContext;

    private static final Object lock = new Object();
    private static final Random random = new Random();
    private static final List<String> requests = new ArrayList<>();
    private static final Set<String> paid = new HashSet<>();
    private static final Set<String> orders = new HashSet<>();
    private static String lastOrderNo;
    private static final Map<String, String[]> tokens = new HashMap<>(); // pay token -> order number, amount
    private static final Map<String, JSONObject> merchants = new HashMap<>(); // mch -> its pay.json entry
    private static final Map<String, User> usersByOpenId = new HashMap<>();
    private static final Map<Integer, User> users = new HashMap<>();
    private static final Map<String, Room> rooms = new HashMap<>();
    private static final Map<String, Packet> packets = new HashMap<>();
    private static final Map<String, Upload> uploads = new HashMap<>(); // host + path -> uploaded file
    private static int nextHbId = 1001;
    private static int nextUpload = 1;

    static class User {
        int uid;
        String openid, face, nickname, logintype, roomId = "1";
        String wxQrcode = "", alipayLogin = "", alipayName = "";
        long balance; // cents
        int tixianCount = 3;
        List<JSONObject> records = new ArrayList<>(); // newest first
    }

    static class Grab {
        int userid;
        String face, nickname;
        long money, time;
    }

    static class Packet {
        String hbid, roomId, face, nickname;
        int userid;
        long start;
        long[] amounts;
        List<Grab> grabs = new ArrayList<>();
    }

    static class Room {
        String id;
        Packet current, next, last; // last: the packet before current
    }

    static class Upload {
        String type;
        byte[] data;
    }

    static class Answer {
        int code;
        String type;
        byte[] data;

        Answer(int code, String type, byte[] data) {
            this.code = code;
            this.type = type;
            this.data = data;
        }
    }

    static class Request {
        String method, host, path, body;
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, Upload> files = new HashMap<>();

        String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        int getInt(String key) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public static synchronized int start() {
        try {
            if (server == null) {
                ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "standin");
                        t.setDaemon(true);
                        return t;
                    }
                });
                loadMerchants();
                InetAddress loopback = InetAddress.getLoopbackAddress();
                server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
                server.createContext("/", new Handler("http"));
                server.setExecutor(executor);
                server.start();
                port = server.getAddress().getPort();

                SSLContext serverContext = makeSslContexts();
                // The JDK's TLS classes look up the EC groups once per JVM from the first provider that has them.
                // Robolectric puts Conscrypt first, which cannot take the binary-field groups, so that lookup fails
                // and every https call dies; do it here with the JDK's own providers.
                Provider conscrypt = Security.getProvider("Conscrypt");
                Security.removeProvider("Conscrypt");
                clientContext.createSSLEngine();
                if (conscrypt != null) {
                    Security.insertProviderAt(conscrypt, 1);
                }
                HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
                httpsServer.createContext("/", new Handler("https"));
                httpsServer.setExecutor(executor);
                httpsServer.start();
                tunnelPort = startTunnel(executor, httpsServer.getAddress().getPort());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // set on every call: another test sandbox may have started its own copy of this class
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnelPort));
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        return port;
    }

    /** Tests only: the order's next status query answers paid. */
    public static void markPaid(String orderNo) {
        synchronized (lock) {
            paid.add(orderNo);
        }
    }

    /** The order number of the last order a gateway created, or null. */
    public static String lastOrderNo() {
        synchronized (lock) {
            return lastOrderNo;
        }
    }

    /** Every request received so far, as "METHOD scheme://host/path?query". */
    public static List<String> requests() {
        synchronized (lock) {
            return new ArrayList<>(requests);
        }
    }

    /** The group game's stored balance of a user, in yuan. */
    public static float balance(int uid) {
        synchronized (lock) {
            User user = users.get(uid);
            return user == null ? 0f : user.balance / 100f;
        }
    }

    // ---------------------------------------------------------------- transport

    static class Handler implements HttpHandler {
        private String scheme;

        Handler(String scheme) {
            this.scheme = scheme;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Answer answer;
            try {
                Request request = readRequest(exchange);
                synchronized (lock) {
                    URI uri = exchange.getRequestURI();
                    requests.add(request.method + " " + scheme + "://" + request.host + uri.getRawPath()
                            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                    answer = route(request);
                }
                // Unlike a real http proxy, nothing is ever forwarded: a request with no route and
                // no file under stubs/www gets a 404 from here.
                if (answer == null) {
                    answer = request.method.equals("GET") ? serveFile(request) : notFound();
                }
            } catch (Exception e) {
                e.printStackTrace();
                answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.code, answer.data.length == 0 ? -1 : answer.data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer.data);
            out.close();
        }
    }

    private static Request readRequest(HttpExchange exchange) throws IOException {
        Request request = new Request();
        URI uri = exchange.getRequestURI();
        request.method = exchange.getRequestMethod();
        String host = uri.getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
        }
        request.host = host == null ? "" : host.toLowerCase();
        request.path = uri.getPath();
        parseForm(uri.getRawQuery(), request.params);

        byte[] body = readAll(exchange.getRequestBody());
        request.body = new String(body, StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) {
                parseMultipart(body, m.group(1), request);
            }
        } else if (body.length > 0) {
            parseForm(request.body, request.params);
        }
        return request;
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) {
                params.put(decode(pair), "");
            } else {
                params.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = headerAttribute(head, "name");
            String fileName = headerAttribute(head, "filename");
            if (fileName == null) {
                request.params.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                Upload upload = new Upload();
                Matcher m = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(head);
                upload.type = m.find() ? m.group(1).trim() : "application/octet-stream";
                upload.data = data;
                request.files.put(name, upload);
            }
            pos = next;
        }
    }

    private static String headerAttribute(String head, String attribute) {
        Matcher m = Pattern.compile("[;\\s]" + attribute + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        in.close();
        return data;
    }

    private static Answer serveFile(Request request) throws IOException {
        Upload upload;
        synchronized (lock) {
            upload = uploads.get(request.host + request.path);
        }
        if (upload != null) {
            return new Answer(200, upload.type, upload.data);
        }
        File file = new File(WWW + request.host + request.path);
        if (!file.isFile()) {
            return notFound();
        }
        String name = file.getName();
        String type = "application/octet-stream";
        if (name.endsWith(".json")) {
            type = "application/json; charset=utf-8";
        } else if (name.endsWith(".png")) {
            type = "image/png";
        } else if (name.endsWith(".apk")) {
            type = "application/vnd.android.package-archive";
        } else if (name.endsWith(".html")) {
            type = "text/html; charset=utf-8";
        }
        return new Answer(200, type, Files.readAllBytes(file.toPath()));
    }

    private static Answer notFound() {
        return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Answer json(Object value) {
        return new Answer(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer text(String type, String value) {
        return new Answer(200, type, value.getBytes(StandardCharsets.UTF_8));
    }

    // A key and certificate for the https hosts, made once per JVM by keytool; returns the server's context and
    // keeps the client's one, which trusts that certificate only.
    private static SSLContext makeSslContexts() throws Exception {
        String path = System.getProperty("standin.keystore");
        if (path == null) {
            File dir = Files.createTempDirectory("standin").toFile();
            File file = new File(dir, "standin.p12");
            dir.deleteOnExit();
            file.deleteOnExit();
            // The certificate names only these three hosts, so an https call to any other host
            // still reaches the HttpsServer but fails HttpsURLConnection's host name check.
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-validity", "3650", "-dname", "CN=standin",
                    "-ext", "SAN=dns:api.example,dns:service.example,dns:pay.swiftpass.cn",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASS, "-keypass", PASS)
                    .redirectErrorStream(true).start();
            readAll(process.getInputStream());
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            path = file.getPath();
            System.setProperty("standin.keystore", path);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        FileInputStream in = new FileInputStream(path);
        keyStore.load(in, PASS.toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASS.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trustStore = KeyStore.getInstance("PKCS12", "SUN");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("standin", keyStore.getCertificate("standin"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trustStore);
        clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);
        return serverContext;
    }

    // The https proxy: answers each CONNECT and then pipes the bytes to the HttpsServer.
    private static int startTunnel(final ExecutorService executor, final int httpsPort) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket client = serverSocket.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                tunnel(executor, client, httpsPort);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "standin-tunnel");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    private static void tunnel(ExecutorService executor, final Socket client, int httpsPort) {
        try {
            InputStream in = client.getInputStream();
            int matched = 0;
            while (matched < 4) { // skip the CONNECT request up to its blank line
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            // Unlike a standard CONNECT proxy, the requested host and port are never read: every
            // tunnel ends at the local HttpsServer, and the 200 is sent before that server is
            // reached.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            final Socket target = new Socket(InetAddress.getLoopbackAddress(), httpsPort);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    pipe(target, client);
                }
            });
            pipe(client, target);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- routes

    private static Answer route(Request r) throws Exception {
        String host = r.host;
        String path = r.path;
        if (path.startsWith("/cgi/api.ashx/") && (host.equals("api.example") || host.equals("server.example")
                || host.equals("service.example") || host.equals("member.service.example"))) {
            return game(r, path.substring("/cgi/api.ashx/".length()));
        }
        if (path.startsWith("/cgi/pay.ashx/") && (host.equals("pay.example") || host.equals("pay1.example")
                || host.equals("pay2.example") || host.equals("pay.service.example") || host.equals("backend.example"))) {
            return payService(r, path.substring("/cgi/pay.ashx/".length()));
        }
        if (path.endsWith("/jft/sdk/token")) {
            return junfutongToken(r);
        }
        if (path.endsWith("/jft/Order/SDKQuery")) {
            return junfutongQuery(r);
        }
        if (path.endsWith("/jft/sdk/pay") && tokens.containsKey(r.get("token"))) {
            return payPage(tokens.get(r.get("token"))[0], "weixin", "");
        }
        switch (host + path) {
            case "lftpay.jieshenkj.com/sdk_transform/wxapp_ali_choosepay":
            case "lftpay.jieshenkj.com/zx_wxsm_pay/zx_wxsm_order_2.do":
                return beifubaoOrder(r);
            case "lftpay.jieshenkj.com/ali_pay/merchantsearch":
            case "payquery.example/ali_pay/merchantsearch":
                return json(new JSONObject().put("status", paid.contains(r.get("order_no")) ? 1 : 2)
                        .put("order_no", r.get("order_no")));
            case "pay.ijuhepay.com/GateWay/Receive.aspx":
                return ijuheOrder(r);
            case "pay.ijuhepay.com/GateWay/ReceiveOrderSelect.aspx":
                return new Answer(200, "text/plain; charset=GB2312", ("r0_Cmd=QueryOrdDetail\nr1_Code=1\nr6_Order="
                        + r.get("p2_Order") + "\nrb_PayStatus=" + (paid.contains(r.get("p2_Order")) ? "SUCCESS" : "INIT"))
                        .getBytes("GB2312"));
            case "api2.xiaoxiaopay.com/appSign":
                return json(new JSONObject().put("resultCode", 20000)
                        .put("info", new JSONObject().put("signValue", signature(r.get("transdata")))));
            case "api2.xiaoxiaopay.com/order":
                return xiaoxiaoOrder(r);
            case "api2.xiaoxiaopay.com/query": {
                String orderNo = new JSONObject(r.get("transdata")).optString("cporderid");
                return json(new JSONObject().put("resultCode", 20000).put("info", new JSONObject()
                        .put("cporderid", orderNo).put("result", paid.contains(orderNo) ? 1 : 0)));
            }
            case "api2.xiaoxiaopay.com/pay":
                return payPage(r.get("cporderid"), "weixin", "");
            case "pay.swiftpass.cn/pay/gateway":
                return swiftpass(r);
            case "gateway.ipaysoon.com/MSZFPlatform/wxpay/qrpay":
                return json(new JSONObject().put("code", "0000").put("msg", "下单成功"));
        }
        return null;
    }

    private static void newOrder(String orderNo) {
        orders.add(orderNo);
        lastOrderNo = orderNo;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String signature(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    private static void loadMerchants() throws Exception {
        for (String name : PAY_JSON) {
            File file = new File(WWW + name);
            if (!file.isFile()) continue;
            JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray keys = config.names();
            for (int i = 0; keys != null && i < keys.length(); i++) {
                JSONArray entries = config.optJSONArray(keys.getString(i));
                for (int j = 0; entries != null && j < entries.length(); j++) {
                    merchants.put(entries.getJSONObject(j).getString("mch"), entries.getJSONObject(j));
                }
            }
        }
    }

    private static String merchantValue(String mch, String key) {
        JSONObject merchant = merchants.get(mch);
        return merchant == null ? "" : merchant.optString(key);
    }

    // ---------------------------------------------------------------- pay gateways

    // The app's own pay service (pay.json creates an order, order/info.json answers its status).
    private static Answer payService(Request r, String name) throws Exception {
        String orderNo = r.get("orderno");
        switch (name) {
            case "pay.json": {
                newOrder(orderNo);
                String mode = r.params.get("mode");
                if (mode == null && !r.get("paytype").equals("alipay")) {
                    // the form PayActivity1 reads: a trade number to hand to callclient.do
                    return json(new JSONObject().put("responseCode", "A001").put("tn", "TN" + orderNo)
                            .put("orderno", orderNo));
                }
                if ("qr".equals(mode) || "gzh".equals(mode)) {
                    return text("text/plain; charset=utf-8", "http://" + r.host + "/cgi/pay.ashx/callclient.do?q=TN"
                            + orderNo + "&type=" + r.get("paytype"));
                }
                return payPage(orderNo, r.get("paytype"), r.get("orderamt"));
            }
            case "order/info.json":
                return json(new JSONObject().put("orderno", orderNo)
                        .put("transStatus", paid.contains(orderNo) ? "A001" : "A004"));
            case "callclient.do": {
                String q = r.get("q");
                return payPage(q.startsWith("TN") ? q.substring(2) : q, r.get("type"), "");
            }
        }
        return null;
    }

    // The page a pay gateway shows for an order: the order and a link into the paying app.
    private static Answer payPage(String orderNo, String payType, String cents) {
        String link;
        if (payType.equals("alipay")) {
            link = "alipays://platformapi/startapp?orderno=" + orderNo;
        } else if (payType.equals("QQpay")) {
            link = "mqqapi://forward/url?orderno=" + orderNo;
        } else {
            link = "weixin://wxpay/bizpayurl?pr=" + orderNo;
        }
        String amount = cents.isEmpty() ? "" : "<p>金额：" + Integer.parseInt(cents) / 100f + "元</p>";
        return text("text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>支付</title></head><body>"
                + "<p>订单号：" + orderNo + "</p>" + amount + "<p>" + (paid.contains(orderNo) ? "已支付" : "待支付") + "</p>"
                + "<a href=\"" + link + "\">立即支付</a></body></html>");
    }

    private static Answer beifubaoOrder(Request r) {
        String orderNo = r.get("order_no");
        newOrder(orderNo);
        JSONObject answer = new JSONObject();
        try {
            answer.put("status", 0).put("order_no", orderNo);
            if (r.path.endsWith(".do")) {
                answer.put("code_url", "weixin://wxpay/bizpayurl?pr=" + orderNo)
                        .put("code_img_url", "http://lftpay.jieshenkj.com/zx_wxsm_pay/qrcode.png?order_no=" + orderNo);
            } else {
                answer.put("token_id", md5("bfb" + orderNo)).put("type", r.getInt("type"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return json(answer);
    }

    private static Answer ijuheOrder(Request r) throws Exception {
        String orderNo = r.get("P_OrderId");
        String mch = r.get("P_UserId");
        newOrder(orderNo);
        JSONObject answer = new JSONObject()
                .put("appid", merchantValue(mch, "appid"))
                .put("partnerid", mch)
                .put("prepayid", "wx" + md5("ijuhe" + orderNo).substring(0, 24))
                .put("noncestr", md5(orderNo + System.nanoTime()).substring(0, 16))
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .put("package", "Sign=WXPay");
        answer.put("sign", md5("appid=" + answer.getString("appid") + "&noncestr=" + answer.getString("noncestr")
                + "&package=" + answer.getString("package") + "&partnerid=" + mch + "&prepayid="
                + answer.getString("prepayid") + "&timestamp=" + answer.getString("timestamp")
                + "&key=" + merchantValue(mch, "sign")).toUpperCase());
        return new Answer(200, "application/json; charset=GB2312", answer.toString().getBytes("GB2312"));
    }

    private static Answer xiaoxiaoOrder(Request r) throws Exception {
        String orderNo = new JSONObject(r.get("transdata")).optString("cporderid");
        newOrder(orderNo);
        return json(new JSONObject().put("resultCode", 20000).put("info", new JSONObject()
                .put("cporderid", orderNo).put("payurl", "http://api2.xiaoxiaopay.com:7500/pay?cporderid=" + orderNo)));
    }

    private static Answer junfutongToken(Request r) throws Exception {
        String orderNo = r.get("p2_order");
        newOrder(orderNo);
        String token = md5("jft" + orderNo);
        tokens.put(token, new String[]{orderNo, r.get("p3_money")});
        return json(new JSONObject().put("flag", "1").put("token", token).put("msg", "success"));
    }

    // The record is signed the way JunfutongChannel checks it, with the merchant's key from pay.json.
    private static Answer junfutongQuery(Request r) throws Exception {
        String mch = r.get("p1_mchid");
        String[] order = tokens.get(r.get("p2_tokens"));
        String orderNo = order == null ? "" : order[0];
        String payStatus = paid.contains(orderNo) ? "1" : "0";
        JSONObject record = new JSONObject()
                .put("listId", "L" + r.get("p2_tokens"))
                .put("mchid", mch)
                .put("orderId", orderNo)
                .put("payStatus", payStatus)
                .put("payMoney", order == null ? "0" : order[1])
                .put("payTime", formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));
        record.put("sign", md5("listId=" + record.getString("listId") + "&mchid=" + mch + "&orderId="
                + record.getString("orderId") + "&payStatus=" + payStatus + "&payMoney=" + record.getString("payMoney")
                + "&payTime=" + record.getString("payTime") + "&" + merchantValue(mch, "sign")));
        return json(new JSONObject().put("flag", "1").put("data", new JSONArray().put(record)));
    }

    // Swiftpass speaks XML both ways: unified.trade.pay creates the order, unified.trade.query answers its state.
    private static Answer swiftpass(Request r) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)\\]\\]>|([^<]*))</\\1>", Pattern.DOTALL).matcher(r.body);
        while (m.find()) {
            fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String orderNo = fields.get("out_trade_no");
        StringBuilder xml = new StringBuilder("<xml><status>0</status><out_trade_no>" + orderNo + "</out_trade_no>");
        if ("unified.trade.pay".equals(fields.get("service"))) {
            newOrder(orderNo);
            try {
                xml.append("<token_id>").append(md5("swiftpass" + orderNo)).append("</token_id>");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (orders.contains(orderNo)) { // an unknown order has no trade state
            xml.append("<trade_state>").append(paid.contains(orderNo) ? "SUCCESS" : "NOTPAY").append("</trade_state>");
        }
        return text("text/xml; charset=utf-8", xml.append("</xml>").toString());
    }

    // ---------------------------------------------------------------- the group game (and the bean game's records)

    private static Answer game(Request r, String name) throws Exception {
        long now = System.currentTimeMillis();
        switch (name) {
            case "member/register":
                return json(new JSONObject().put("code", 1).put("content", userJson(register(r, now))));
            case "Get_room":
                return json(roomList(r.get("room_id").isEmpty() ? "1" : r.get("room_id")));
            case "New_hbInfo":
                return json(hbInfo(room(r.get("room_id"), now), now));
            case "user_chb_zhenshi":
                return grab(r, now);
            case "user_chb":
                return json(new JSONObject().put("code", 1));
            case "userOut_room":
                return json(new JSONObject().put("code", 1));
            case "update_memberBalance": {
                User user = users.get(r.getInt("uid"));
                long cents = cents(r.get("money"));
                if (user != null) {
                    user.balance += cents;
                    user.records.add(0, record(r, "cz", r.get("name"), cents, "success", now));
                }
                return json(new JSONObject().put("code", 1));
            }
            case "insert_userTiXian": {
                User user = users.get(r.getInt("userid"));
                long cents = cents(r.get("money"));
                if (user != null && cents > user.balance) {
                    return json(new JSONObject().put("code", 0)); // refused: more than the balance
                }
                if (user != null) {
                    user.balance -= cents;
                    user.tixianCount--;
                    user.records.add(0, record(r, "tx", "提现", cents, "wait", now));
                }
                return json(new JSONObject().put("code", 1));
            }
            case "user_czRecord": {
                User user = users.get(r.getInt("userid"));
                int page = Math.max(1, r.getInt("page"));
                int size = r.getInt("size") > 0 ? r.getInt("size") : 10;
                JSONArray list = new JSONArray();
                if (user != null) {
                    for (int i = (page - 1) * size; i < Math.min(page * size, user.records.size()); i++) {
                        list.put(user.records.get(i));
                    }
                }
                return json(list);
            }
            case "user_qrcode": {
                Upload upload = r.files.get("qrcode");
                User user = users.get(r.getInt("userid"));
                if (upload == null) {
                    return new Answer(400, "text/plain", "no qrcode".getBytes(StandardCharsets.UTF_8));
                }
                String path = "/upload/qrcode/" + r.getInt("userid") + "_" + (nextUpload++)
                        + (upload.type.contains("jpeg") ? ".jpg" : ".png");
                uploads.put(r.host + path, upload);
                String url = "http://" + r.host + path;
                if (user != null) {
                    user.wxQrcode = url;
                }
                return text("text/plain; charset=utf-8", url);
            }
            case "user_alipay": {
                User user = users.get(r.getInt("userid"));
                if (user != null) {
                    user.alipayLogin = r.get("alipay_login");
                    user.alipayName = r.get("alipay_name");
                }
                return json(new JSONObject().put("code", 1));
            }
        }
        return null;
    }

    private static long cents(String yuan) {
        try {
            return Math.round(Double.parseDouble(yuan.trim()) * 100);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static User register(Request r, long now) throws Exception {
        User user = usersByOpenId.get(r.get("openid"));
        if (user == null) {
            user = new User();
            user.uid = FIRST_UID + users.size();
            user.openid = r.get("openid");
            user.face = r.get("face");
            user.nickname = r.get("nickname");
            user.logintype = r.get("logintype");
            user.balance = REWARD_CENTS;
            user.records.add(0, record(r, "jl", "新用户登录奖励", REWARD_CENTS, "success", now));
            users.put(user.uid, user);
            usersByOpenId.put(user.openid, user);
        }
        return user;
    }

    private static JSONObject userJson(User user) throws Exception {
        return new JSONObject()
                .put("uid", user.uid)
                .put("face", user.face)
                .put("nickname", URLEncoder.encode(user.nickname, "UTF-8"))
                .put("logintype", user.logintype)
                .put("openid", user.openid)
                .put("balance", user.balance / 100.0)
                .put("wx_qrcode", user.wxQrcode)
                .put("alipay_login", user.alipayLogin)
                .put("alipay_name", URLEncoder.encode(user.alipayName, "UTF-8"))
                .put("TiXianCount", user.tixianCount)
                .put("room_id", user.roomId);
    }

    // A ledger row: the fields DaybookItem reads, and the request's own fields the bean game's list reads.
    private static JSONObject record(Request r, String type, String name, long cents, String status, long now)
            throws Exception {
        return new JSONObject()
                .put("type", type)
                .put("name", name)
                .put("money", cents / 100.0)
                .put("status", status)
                .put("date", formatTime(now, "yyyy-MM-dd'T'HH:mm:ss"))
                .put("orderno", r.params.containsKey("orderno") ? r.get("orderno") : "JL" + now)
                .put("TiXianType", r.get("TiXianType"))
                .put("nickname", r.get("nickname"))
                .put("alipay_login", r.get("alipay_login"))
                .put("alipay_name", r.get("alipay_name"))
                .put("wx_qrcode", r.get("wx_qrcode"));
    }

    private static Room room(String id, long now) {
        if (id.isEmpty()) {
            id = "1";
        }
        Room room = rooms.get(id);
        if (room == null) {
            room = new Room();
            room.id = id;
            int bot = random.nextInt(BOT_NAMES.length);
            room.current = newPacket(room, BOT_UID + bot, botFace(bot), BOT_NAMES[bot], now);
            rooms.put(id, room);
        }
        return room;
    }

    private static String botFace(int bot) {
        return "http://api.example/img/face/" + (bot + 1) + ".png";
    }

    private static String roomName(String id) {
        return "红包接龙" + id + "群";
    }

    // The rooms (type 0), the user's own first, then a row (type 1) about the user's room.
    private static JSONArray roomList(String current) throws Exception {
        JSONArray list = new JSONArray();
        list.put(roomRow(current));
        for (int i = 1; i <= ROOMS; i++) {
            if (!String.valueOf(i).equals(current)) list.put(roomRow(String.valueOf(i)));
        }
        list.put(new JSONObject().put("type", 1).put("room_id", current).put("icon", "").put("name", "")
                .put("room_name", roomName(current)));
        return list;
    }

    private static JSONObject roomRow(String id) throws Exception {
        return new JSONObject().put("type", 0).put("room_id", id).put("icon", "http://server.example/img/room/" + id + ".png")
                .put("name", roomName(id)).put("room_name", roomName(id));
    }

    private static Packet newPacket(Room room, int userid, String face, String nickname, long start) {
        Packet packet = new Packet();
        packet.hbid = String.valueOf(nextHbId++);
        packet.roomId = room.id;
        packet.userid = userid;
        packet.face = face;
        packet.nickname = nickname;
        packet.start = start;
        // 10 yuan in 4 random shares of at least a cent each
        Set<Integer> cuts = new HashSet<>();
        while (cuts.size() < 3) {
            cuts.add(1 + random.nextInt((int) PACKET_CENTS - 1));
        }
        Integer[] sorted = cuts.toArray(new Integer[0]);
        Arrays.sort(sorted);
        packet.amounts = new long[]{sorted[0], sorted[1] - sorted[0], sorted[2] - sorted[1], PACKET_CENTS - sorted[2]};
        packets.put(packet.hbid, packet);
        return packet;
    }

    // Plays the room forward to now: a bot grab every GRAB_MS, and the next packet after COUNTDOWN_MS.
    private static void advance(Room room, long now) {
        while (true) {
            Packet packet = room.current;
            if (packet.grabs.size() < 4) {
                long due = packet.start + (packet.grabs.size() + 1) * GRAB_MS;
                if (now < due) return;
                List<Integer> free = new ArrayList<>();
                for (int i = 0; i < BOT_NAMES.length; i++) {
                    if (grabOf(packet, BOT_UID + i) == null) free.add(i);
                }
                int bot = free.get(random.nextInt(free.size()));
                addGrab(room, packet, BOT_UID + bot, botFace(bot), BOT_NAMES[bot], due);
            } else {
                if (now < room.next.start) return;
                room.last = room.current;
                room.current = room.next;
                room.next = null;
            }
        }
    }

    // The 4th grab ends the packet: the smallest grabber sends the next one (a user pays its 10 yuan).
    private static Grab addGrab(Room room, Packet packet, int userid, String face, String nickname, long time) {
        Grab grab = new Grab();
        grab.userid = userid;
        grab.face = face;
        grab.nickname = nickname;
        grab.money = packet.amounts[packet.grabs.size()];
        grab.time = time;
        packet.grabs.add(grab);
        User user = users.get(userid);
        if (user != null) {
            user.balance += grab.money;
        }
        if (packet.grabs.size() == 4 && packet == room.current) {
            Grab least = packet.grabs.get(0);
            for (Grab g : packet.grabs) {
                if (g.money < least.money) least = g;
            }
            room.next = newPacket(room, least.userid, least.face, least.nickname, time + COUNTDOWN_MS);
            User sender = users.get(least.userid);
            if (sender != null) {
                sender.balance -= PACKET_CENTS;
            }
        }
        return grab;
    }

    private static Grab grabOf(Packet packet, int userid) {
        for (Grab grab : packet.grabs) {
            if (grab.userid == userid) return grab;
        }
        return null;
    }

    private static JSONObject grabJson(Packet packet, Grab grab) throws Exception {
        return new JSONObject()
                .put("hbid", packet.hbid)
                .put("userid", grab.userid)
                .put("face", grab.face)
                .put("nickname", grab.nickname)
                .put("money", grab.money / 100.0)
                .put("date", formatTime(grab.time, "yyyy-MM-dd'T'HH:mm:ss"));
    }

    // fhbinfo is the packet being grabbed, or the next one once the current has its 4 grabs;
    // result_content holds the current packet's grabs, or the last packet's 4 until the current has one (GroupActivity
    // waits for a list that is not the current packet's before it polls at 500 ms again).
    private static JSONObject hbInfo(Room room, long now) throws Exception {
        advance(room, now);
        Packet packet = room.current;
        Packet shown = packet.grabs.size() < 4 ? packet : room.next;
        Packet listed = packet.grabs.isEmpty() && room.last != null ? room.last : packet;
        JSONArray grabs = new JSONArray();
        for (Grab grab : listed.grabs) {
            grabs.put(grabJson(listed, grab));
        }
        return new JSONObject()
                .put("code", 1)
                .put("fhbinfo", new JSONObject().put("hbid", shown.hbid).put("userid", shown.userid)
                        .put("face", shown.face).put("nickname", shown.nickname))
                .put("result_content", grabs);
    }

    // The user's grab: the next share of the packet; the same grab again if already taken; empty when too late.
    private static Answer grab(Request r, long now) throws Exception {
        Packet packet = packets.get(r.get("hbid"));
        if (packet == null) {
            return text("text/plain", "");
        }
        Room room = room(packet.roomId, now);
        advance(room, now);
        int userid = r.getInt("userid");
        Grab grab = grabOf(packet, userid);
        if (grab == null) {
            if (packet.grabs.size() >= 4) {
                return text("text/plain", "");
            }
            grab = addGrab(room, packet, userid, r.get("face"), r.get("nickname"), now);
        }
        return json(new JSONObject().put("code", 1).put("result_content", grabJson(packet, grab)));
    }
}
