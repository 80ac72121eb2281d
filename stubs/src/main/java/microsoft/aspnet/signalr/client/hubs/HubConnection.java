// Stand-in for the SignalR Java client: only the members this app calls.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.SignalRFuture;

import static microsoft.aspnet.signalr.client.ConnectionState.*;

public class HubConnection {
    private final String url;
    private final Map<String, HubProxy> proxies = new ConcurrentHashMap<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile ConnectionState state = Disconnected;
    private volatile String id;

    public HubConnection(String url) {
        this.url = (url.endsWith("/") ? url : url + "/") + "signalr/";
    }

    public HubProxy createHubProxy(String hubName) {
        return proxies.computeIfAbsent(hubName, h -> new HubProxy(this, h));
    }

    public ConnectionState getState() {
        return state;
    }

    public SignalRFuture<Void> start() {
        SignalRFuture<Void> future = new SignalRFuture<>();
        state = Connecting;
        Thread t = new Thread(() -> {
            try {
                // This stub uses its own connect, poll and send paths under the base URL, rather
                // than the real client's negotiate request and transport handshake.
                id = request("connect?hub=" + String.join(",", proxies.keySet()), "");
            } catch (IOException e) {
                stop();
                future.setError(e);
                return;
            }
            state = Connected;
            future.setResult(null);
            try {
                while (state == Connected) {
                    for (JsonElement e : JsonParser.parseString(request("poll?id=" + id, null)).getAsJsonArray()) {
                        JsonObject m = e.getAsJsonObject();
                        // Each message goes to every proxy, and its hub field is never checked,
                        // whereas the real client routes a message only to the proxy of its hub.
                        for (HubProxy p : proxies.values()) {
                            if (state == Connected) {
                                p.dispatch(m.get("M").getAsString(), m.getAsJsonArray("A"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                stop();
            }
        });
        t.setDaemon(true);
        t.start();
        return future;
    }

    public void stop() {
        state = Disconnected;
        sender.shutdown();
    }

    SignalRFuture<Void> send(String body) {
        SignalRFuture<Void> future = new SignalRFuture<>();
        try {
            sender.execute(() -> {
                try {
                    request("send?id=" + id, body);
                    future.setResult(null);
                } catch (IOException e) {
                    future.setError(e);
                }
            });
        } catch (RejectedExecutionException e) {
            future.setError(e);
        }
        return future;
    }

    private String request(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setReadTimeout(30000);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new IOException("HTTP " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
