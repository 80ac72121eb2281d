// Stand-in for the SignalR Java client: only the members this app calls.
package microsoft.aspnet.signalr.client;

public enum ConnectionState {
    Connecting, Connected, Reconnecting, Disconnected
}
