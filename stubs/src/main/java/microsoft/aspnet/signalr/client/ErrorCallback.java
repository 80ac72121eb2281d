// Stand-in for the SignalR Java client: only the members this app calls.
package microsoft.aspnet.signalr.client;

public interface ErrorCallback {
    void onError(Throwable error);
}
