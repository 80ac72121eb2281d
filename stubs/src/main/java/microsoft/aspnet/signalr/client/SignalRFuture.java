// Stand-in for the SignalR Java client: only the members this app calls.
package microsoft.aspnet.signalr.client;

import java.util.ArrayList;
import java.util.List;

public class SignalRFuture<V> {
    private final List<Action<V>> actions = new ArrayList<>();
    private final List<ErrorCallback> errorCallbacks = new ArrayList<>();
    private boolean succeeded, finished;
    private V result;
    private Exception error;

    public SignalRFuture<V> done(Action<V> action) {
        synchronized (this) {
            if (!succeeded) {
                actions.add(action);
                return this;
            }
        }
        run(action);
        return this;
    }

    public SignalRFuture<V> onError(ErrorCallback callback) {
        synchronized (this) {
            if (!finished) {
                errorCallbacks.add(callback);
                return this;
            }
        }
        if (error != null) {
            callback.onError(error);
        }
        return this;
    }

    public void setResult(V value) {
        List<Action<V>> list;
        synchronized (this) {
            result = value;
            succeeded = true;
            list = new ArrayList<>(actions);
        }
        for (Action<V> a : list) {
            run(a);
        }
        finish(null);
    }

    public void setError(Exception e) {
        finish(e);
        List<ErrorCallback> list;
        synchronized (this) {
            list = new ArrayList<>(errorCallbacks);
        }
        for (ErrorCallback c : list) {
            c.onError(e);
        }
    }

    private synchronized void finish(Exception e) {
        error = e;
        finished = true;
    }

    /**
     * An exception from an action is only printed in this stub, while the SignalR client passes it
     * to the future's error callbacks.
     */
    private void run(Action<V> action) {
        try {
            action.run(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
