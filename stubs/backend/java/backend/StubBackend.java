// Stub backend: SOAP warranty service, long-polling chat hub and chat media upload on one local port, which
// serves as the app's HTTP proxy: plain requests, and HTTPS tunnels (CONNECT) to a self-signed server.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubBackend {
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
            + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";

    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    public final Path uploads;
    private final Map<String, String[]> serials = new ConcurrentHashMap<>();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket proxy;
    /** Trusts the certificate this backend shows for the app's host names. */
    public final SSLContext trust = Tls.TRUST;

    /** A self-signed certificate for the chat host, made once with keytool: the server's side and a trusting client's. */
    private static final class Tls {
        static final SSLContext SERVER, TRUST;

        static {
            try {
                Path store = Files.createTempDirectory("tls").resolve("tls.p12");
                Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", store.toString(), "-storepass", "stubpass", "-keyalg", "EC",
                        "-alias", "stub", "-dname", "CN=chat-server.example", "-ext", "SAN=dns:chat-server.example")
                        .redirectErrorStream(true).start();
                p.getInputStream().readAllBytes();
                KeyStore keys = KeyStore.getInstance(store.toFile(), "stubpass".toCharArray());
                Files.delete(store);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, "stubpass".toCharArray());
                SERVER = SSLContext.getInstance("TLS");
                SERVER.init(kmf.getKeyManagers(), null, null);
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                trusted.setCertificateEntry("stub", keys.getCertificate("stub"));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trusted);
                TRUST = SSLContext.getInstance("TLS");
                TRUST.init(null, tmf.getTrustManagers(), null);
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    private static class Client {
        final BlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
        String name = "";
    }

    private StubBackend(int port) throws IOException {
        uploads = Files.createTempDirectory("uploads");
        server = serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(Tls.SERVER));
        tlsServer = serve(tls);
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    pool.execute(() -> tunnel(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    private <T extends HttpServer> T serve(T s) {
        s.createContext("/", this::handle);
        s.setExecutor(pool);
        s.start();
        return s;
    }

    /** Hands a plain request to the HTTP server, or answers CONNECT and hands the tunnel to the HTTPS one. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
                line.append((char) b);
            }
            boolean connect = line.toString().startsWith("CONNECT ");
            if (connect) {
                for (int run = 2, b; run < 4 && (b = in.read()) >= 0; ) {
                    run = b == '\n' || b == '\r' ? run + 1 : 0; // up to the blank line after the headers
                }
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
            }
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(),
                    (connect ? tlsServer : server).getAddress().getPort())) {
                if (!connect) {
                    s.getOutputStream().write((line + "\n").getBytes(ISO_8859_1));
                }
                pool.execute(() -> pipe(s, c));
                pipe(c, s);
            }
        } catch (IOException e) {
            // the peer went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the peer went away
        }
    }

    public static StubBackend start(int port) throws IOException {
        return new StubBackend(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubBackend b = start(port);
        System.out.println("Stub backend listening on 127.0.0.1:" + port + ", uploads in " + b.uploads);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            b.console(line);
        }
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
        tlsServer.stop(0);
        pool.shutdownNow();
    }

    public void console(String line) {
        line = line.trim();
        String[] w = line.split("\\s+", 3);
        if (line.equals("/offline")) {
            broadcast("offline");
        } else if (w[0].equals("/status") && w.length == 3) {
            broadcast("updateStatus", w[1], w[2]);
        } else if (!line.isEmpty()) {
            broadcast("receive", "Agent", line, now(), 1);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (path.equalsIgnoreCase("/ServiceMain.asmx")) {
                soap(x);
            } else if (!(x instanceof HttpsExchange)) {
                send(x, 403, "text/plain", "The chat server takes HTTPS only");
            } else if (path.startsWith("/signalr/")) {
                hub(x, path.substring(9));
            } else if (path.equalsIgnoreCase("/LiveChatUpload/Upload")) {
                upload(x);
            } else if (path.matches("/Media/[\\w-]+(\\.\\w+)?")
                    && Files.isRegularFile(uploads.resolve(path.substring(7)))) {
                String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
                String type = ext.equals("png") || ext.equals("gif") ? "image/" + ext
                        : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : "application/octet-stream";
                send(x, 200, type, Files.readAllBytes(uploads.resolve(path.substring(7))));
            } else {
                send(x, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            if (x.getResponseCode() < 0) {
                send(x, 500, "text/plain", e.toString());
            }
        } finally {
            x.close();
        }
    }

    private void soap(HttpExchange x) throws IOException {
        String body;
        int code = 200;
        try {
            Document d = parse(new InputSource(x.getRequestBody()));
            String func = d.getElementsByTagNameNS("*", "funcName").item(0).getTextContent();
            String params = d.getElementsByTagNameNS("*", "xmlParams").item(0).getTextContent();
            NodeList n = parse(new InputSource(new StringReader(params))).getElementsByTagName("*");
            Map<String, String> f = new LinkedHashMap<>();
            for (int i = 0; i < n.getLength(); i++) {
                Element e = (Element) n.item(i);
                if (e.getElementsByTagName("*").getLength() == 0) {
                    f.put(e.getLocalName(), e.getTextContent());
                }
            }
            body = "<CallExecutionExResponse xmlns=\"http://service.example/\"><CallExecutionExResult>"
                    + escape(execute(func, f)) + "</CallExecutionExResult></CallExecutionExResponse>";
        } catch (Exception e) {
            code = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(e.toString())
                    + "</faultstring></soap:Fault>";
        }
        send(x, code, "text/xml; charset=utf-8", String.format(ENVELOPE, body));
    }

    private String execute(String func, Map<String, String> f) {
        String serial = f.getOrDefault("SERIAL", "");
        String[] s = serials.get(serial);
        switch (func) {
            case "Activated":
                if (serial.isEmpty()) {
                    return items(0, null, "Serial is empty");
                }
                String key = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
                LocalDate today = LocalDate.now();
                String[] fresh = {key, today.format(DAY), today.plusYears(1).format(DAY)};
                s = serials.putIfAbsent(serial, fresh);
                return s == null ? items(1, fresh, "Activated")
                        : items(0, new String[] {"", s[1], s[2]}, "Serial " + serial + " is already activated");
            case "CheckWarranty":
                return s == null ? items(0, null, "Serial not found") : items(1, s, "Warranty is valid");
            case "WarrantyRegistration":
                registrations.add(f);
                System.out.println("WarrantyRegistration: " + f);
                String missing = "";
                for (String k : new String[] {"SERIAL", "FULLNAME", "PHONENUMBER"}) {
                    missing += f.getOrDefault(k, "").isEmpty() ? " " + k : "";
                }
                return missing.isEmpty() ? items(1, null, "Registered") : items(0, null, "Missing:" + missing);
            default:
                return items(0, null, "Unknown function " + func);
        }
    }

    private static String items(int code, String[] s, String message) {
        s = s == null ? new String[] {"", "", ""} : s;
        return "<items><returncode>" + code + "</returncode><key>" + s[0] + "</key><activateddate>" + s[1]
                + "</activateddate><expireddate>" + s[2] + "</expireddate><message>" + escape(message)
                + "</message></items>";
    }

    /**
     * Its hub protocol is its own: connect returns a bare connection id as plain text, and poll
     * returns a plain JSON array of {M, A} messages. An ASP.NET SignalR server instead hands out a
     * connection token from /signalr/negotiate first, and in each poll reply wraps the hub
     * messages, each carrying a hub name H, under M beside a cursor C.
     */
    private void hub(HttpExchange x, String op) throws Exception {
        String id = String.valueOf(x.getRequestURI().getQuery()).replaceFirst("^(.*&)?id=([^&]*).*$", "$2");
        Client c = clients.get(id);
        if (op.equals("connect")) {
            id = UUID.randomUUID().toString();
            clients.put(id, new Client());
            send(x, 200, "text/plain", id);
        } else if (c == null) {
            send(x, 404, "text/plain", "Unknown connection");
        } else if (op.equals("send")) {
            JsonObject m = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
            JsonArray a = m.getAsJsonArray("A");
            String method = m.get("M").getAsString();
            if (method.equalsIgnoreCase("Connect")) {
                c.name = a.get(0).getAsString();
                System.out.println("connected: " + c.name + " (" + a.get(3).getAsString() + ")");
            } else if (method.equalsIgnoreCase("ClientSend")) {
                push(c, "callreceive", a.get(0), now(), a.get(1));
                System.out.println(c.name + ": " + a.get(0).getAsString());
            }
            send(x, 200, "text/plain", "");
        } else if (op.equals("poll")) {
            JsonArray out = new JsonArray();
            for (JsonObject m = c.queue.poll(15, TimeUnit.SECONDS); m != null; m = c.queue.poll()) {
                out.add(m);
            }
            send(x, 200, "application/json", out.toString());
        } else {
            send(x, 404, "text/plain", "Not found");
        }
    }

    private void upload(HttpExchange x) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        String sep = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String s = new String(x.getRequestBody().readAllBytes(), ISO_8859_1);
        Pattern file = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"");
        for (int i = s.indexOf(sep), h, end; i >= 0; i = end + 2) {
            h = s.indexOf("\r\n\r\n", i);
            end = s.indexOf("\r\n" + sep, h);
            if (h < 0 || end < 0) {
                break;
            }
            Matcher m = file.matcher(s.substring(i, h));
            if (m.find()) {
                String name = UUID.randomUUID() + (m.group(1) == null ? "" : m.group(1).toLowerCase());
                Files.write(uploads.resolve(name), s.substring(h + 4, end).getBytes(ISO_8859_1));
                send(x, 200, "text/plain", name);
                return;
            }
        }
        send(x, 400, "text/plain", "No file part");
    }

    private void broadcast(String method, Object... args) {
        for (Client c : clients.values()) {
            push(c, method, args);
        }
    }

    private static void push(Client c, String method, Object... args) {
        JsonObject m = new JsonObject();
        m.addProperty("M", method);
        m.add("A", GSON.toJsonTree(args));
        c.queue.add(m);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static Document parse(InputSource in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(in);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }
}
