// Stand-in for the SignalR Java client: only the members this app calls.
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler {
    void run();
}
