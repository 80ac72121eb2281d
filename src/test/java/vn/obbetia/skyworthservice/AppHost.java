/*
 * Starts the stub backend, launches MainActivity under Robolectric, prints its title and then one
 * "title - description" line per home row, and stops the backend at the end.
 */
package vn.obbetia.skyworthservice;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;

/** The README's start: the app in its Robolectric host with the stub backend; prints the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        StubBackend backend = Backend.start();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + main.getTitle() + " ==");
        LinearLayout rows = (LinearLayout) main.findViewById(R.id.ln_layout);
        // Each child of ln_layout must contain title and desc views; otherwise the lookups return
        // null and getText fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText() + " - "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.desc)).getText());
        }
        backend.stop();
    }
}
