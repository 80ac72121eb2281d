package vn.obbetia.skyworthservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import backend.StubBackend;

/** The stub backend on the proxy port, and a wait that runs the main looper and its clock meanwhile. */
final class Backend {

    /** Starts the backend, whose certificate the app's HTTPS connections then trust. */
    static StubBackend start() throws IOException {
        StubBackend backend = StubBackend.start(Integer.getInteger("http.proxyPort"));
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.trust.getSocketFactory());
        return backend;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
