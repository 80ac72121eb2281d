// Stand-in for the SignalR Java client: only the members this app calls.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {
    private static final Gson GSON = new Gson();
    private final HubConnection connection;
    private final String hub;
    private final Map<String, Consumer<JsonArray>> handlers = new ConcurrentHashMap<>();

    HubProxy(HubConnection connection, String hub) {
        this.connection = connection;
        this.hub = hub;
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        JsonObject o = new JsonObject();
        o.addProperty("H", hub);
        o.addProperty("M", method);
        o.add("A", GSON.toJsonTree(args));
        // The future completes as soon as the POST succeeds, and no invocation id is sent, whereas
        // the real client completes it when the hub returns a result.
        return connection.send(o.toString());
    }

    public void on(String event, SubscriptionHandler h) {
        handlers.put(event.toLowerCase(), a -> h.run());
    }

    public <E1, E2> void on(String event, SubscriptionHandler2<E1, E2> h, Class<E1> t1, Class<E2> t2) {
        handlers.put(event.toLowerCase(), a -> h.run(arg(a, 0, t1), arg(a, 1, t2)));
    }

    public <E1, E2, E3> void on(String event, SubscriptionHandler3<E1, E2, E3> h,
            Class<E1> t1, Class<E2> t2, Class<E3> t3) {
        handlers.put(event.toLowerCase(), a -> h.run(arg(a, 0, t1), arg(a, 1, t2), arg(a, 2, t3)));
    }

    public <E1, E2, E3, E4> void on(String event, SubscriptionHandler4<E1, E2, E3, E4> h,
            Class<E1> t1, Class<E2> t2, Class<E3> t3, Class<E4> t4) {
        handlers.put(event.toLowerCase(), a -> h.run(arg(a, 0, t1), arg(a, 1, t2), arg(a, 2, t3), arg(a, 3, t4)));
    }

    void dispatch(String method, JsonArray args) {
        Consumer<JsonArray> h = handlers.get(method.toLowerCase());
        if (h != null) {
            h.accept(args);
        }
    }

    private static <T> T arg(JsonArray a, int i, Class<T> type) {
        return i < a.size() ? GSON.fromJson(a.get(i), type) : null;
    }
}
