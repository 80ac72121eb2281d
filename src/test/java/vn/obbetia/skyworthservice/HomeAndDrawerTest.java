/*
 * Robolectric tests of navigation with no backend: each home row and each drawer item on the login
 * screen is clicked and the started activity and its pos extra are checked. One drawer item is
 * expected to swap in the activation form in place, and the social-page item is expected to pick
 * between an app link and a web link.
 */
package vn.obbetia.skyworthservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeAndDrawerTest {

    @Test
    public void homeRowsOpenTheirScreens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        LinearLayout rows = (LinearLayout) main.findViewById(R.id.ln_layout);
        // Eight rows, one per entry in expected below.
        assertEquals(8, rows.getChildCount());
        Class<?>[] expected = {SecondActivity.class, ActivatedActivity.class, CheckWarrantyActivity.class,
                WarrantyRegistrationActivity.class, SecondActivity.class, SecondActivity.class, ChatActivity.class,
                SecondActivity.class};
        for (int i = 0; i < expected.length; i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.title);
            System.out.println(title.getText());
            title.performClick();
            // getNextStartedActivity takes the recorded intent off the queue, so each pass sees
            // only the intent its own click started.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(expected[i].getName(), next.getComponent().getClassName());
            // Home rows pass a one-based pos: row 0 gives 1, row 6 (the chat) gives 7.
            assertEquals(i + 1, next.getIntExtra("pos", -1));
        }
    }

    @Test
    public void drawerOpensEachItem() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ListView drawer = (ListView) login.findViewById(R.id.slider_list_activated);
        // Ten items, matched one for one by expected.
        assertEquals(10, drawer.getAdapter().getCount());
        Class<?>[] expected = {MainActivity.class, SecondActivity.class, null, CheckWarrantyActivity.class,
                WarrantyRegistrationActivity.class, SecondActivity.class, null, ChatActivity.class,
                SecondActivity.class, null};
        for (int i = 0; i < expected.length; i++) {
            drawer.performItemClick(null, i, i);
            Intent next = shadowOf(login).getNextStartedActivity();
            if (expected[i] == null) {
                if (i != 6) {
                    assertNull(next); // 2 works in place, 6 goes to Facebook (below), 9 is this screen
                }
            } else {
                assertEquals(expected[i].getName(), next.getComponent().getClassName());
                // Drawer items pass their own zero-based index, so item 7 (the chat) gives 7,
                // unlike the home rows.
                assertEquals(i, next.getIntExtra("pos", -1));
            }
        }
    }

    @Test
    public void activationFormCoversTheLoginFormUntilBack() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((ListView) login.findViewById(R.id.slider_list_activated)).performItemClick(null, 2, 2);
        // Runs the main looper so the fragment transaction started by the click is committed
        // before the lookup.
        shadowOf(login.getMainLooper()).idle();
        assertTrue(login.getFragmentManager().findFragmentById(R.id.frame_container_activated) instanceof ActivatedFragment);
        // Back pops the back stack (Robolectric's Activity.onBackPressed only finishes)
        assertTrue(login.getFragmentManager().popBackStackImmediate());
        assertNull(login.getFragmentManager().findFragmentById(R.id.frame_container_activated));
        // With the fragment gone, the login form's save button is shown again.
        assertTrue(login.findViewById(R.id.btn_save).isShown());
    }

    @Test
    public void facebookItemOpensTheAppOrTheWebPage() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ListView drawer = (ListView) login.findViewById(R.id.slider_list_activated);
        drawer.performItemClick(null, 6, 6);
        assertEquals("https://www.facebook.com/100200300400500",
                shadowOf(login).getNextStartedActivity().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        // Installing a package under that name makes the same click start the app link instead of
        // the web address.
        drawer.performItemClick(null, 6, 6);
        assertEquals("fb://page/100200300400500", shadowOf(login).getNextStartedActivity().getDataString());
    }
}
