/*
 * Robolectric tests of the activation, check and registration forms against one StubBackend kept
 * for the whole class, plus a direct check of WSUtils.ParserResult. Each form is opened with the
 * pos extra its home row passes, filled in and sent with btnSend, and send() waits for the result
 * text to change. The backend keeps activated serials for its whole lifetime, so each test uses
 * its own serial.
 */
package vn.obbetia.skyworthservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.obbetia.skyworthservice.Backend.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class WarrantyTest {
    private static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private static <T extends Activity> T open(Class<T> type, int pos) {
        return Robolectric.buildActivity(type, new Intent().putExtra("pos", pos)).setup().get();
    }

    private static TextView view(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    /** Sends the form and waits for the text of resultId to change. */
    private static String send(Activity a, int resultId) throws Exception {
        String before = view(a, resultId).getText().toString();
        a.findViewById(R.id.btnSend).performClick();
        // If an answer leaves the text unchanged, waitFor fails with timed out after 500 rounds of
        // about 20 ms real time each.
        waitFor(() -> !view(a, resultId).getText().toString().equals(before));
        return view(a, resultId).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String[] dates() {
        // Today and the same day a year later, in the dd/MM/yyyy form the backend uses for
        // activation and expiry.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Calendar c = Calendar.getInstance();
        String today = format.format(c.getTime());
        c.add(Calendar.YEAR, 1);
        return new String[]{today, format.format(c.getTime())};
    }

    @Test
    public void activationShowsKeyAndDatesThenTheServiceMessage() throws Exception {
        ActivatedActivity a = open(ActivatedActivity.class, 2);
        assertEquals("Warranty activation", view(a, R.id.lblTitle).getText().toString());
        view(a, R.id.txtSerial).setText("A-100");
        a.findViewById(R.id.btnSend).performClick();
        // Serial is filled, name and phone are not, so both are expected in form order.
        assertEquals("Please enter: Customer name, Phone number", dialogMessage());

        view(a, R.id.txtFullName).setText("Customer One");
        view(a, R.id.txtPhoneNumber).setText("0901");
        String[] dates = dates();
        String shown = send(a, R.id.txtResult);
        // The backend's key is the first 16 hex digits of a random UUID, upper-cased; shown is
        // also the failure message.
        assertTrue(shown, shown.matches("Key: [0-9A-F]{16}\nActivated: " + dates[0] + "\nExpires: " + dates[1]));
        // Sending the same serial again finds it already stored, so the backend returns code 0 and
        // only its message is expected on screen.
        assertEquals("Serial A-100 is already activated", send(a, R.id.txtResult));
    }

    @Test
    public void checkShowsTheDatesOrTheMessage() throws Exception {
        // Activates C-200 through the app's own SOAP call before the check screen opens, so
        // CheckWarranty finds it.
        WSUtils.CallExecutionEx("Activated", WSUtils.GenParams("C-200", "Customer", "0902", ""));
        CheckWarrantyActivity a = open(CheckWarrantyActivity.class, 3);
        assertEquals("Warranty check", view(a, R.id.lblTitle).getText().toString());
        assertEquals(a.getString(R.string.url_support),
                shadowOf((WebView) a.findViewById(R.id.webview2)).getLastLoadedUrl());

        a.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter: Serial", dialogMessage());
        // A failed validation leaves the result empty.
        assertEquals("", view(a, R.id.txtResult).getText().toString());

        view(a, R.id.txtSerial).setText("C-200");
        String[] dates = dates();
        assertEquals("Activated: " + dates[0] + "\nExpires: " + dates[1], send(a, R.id.txtResult));
        view(a, R.id.txtSerial).setText("B-unknown");
        // An unknown serial gets the backend's not-found message as is.
        assertEquals("Serial not found", send(a, R.id.txtResult));
    }

    @Test
    public void registrationSendsTheFormWithThePageLocation() throws Exception {
        WarrantyRegistrationActivity a = open(WarrantyRegistrationActivity.class, 4);
        assertEquals("Warranty registration", view(a, R.id.lblTitle).getText().toString());
        WebView page = (WebView) a.findViewById(R.id.webview2);
        assertEquals(a.getString(R.string.url_location), shadowOf(page).getLastLoadedUrl());
        // the page calls the interface as its JavaScript would
        Object appInterface = shadowOf(page).getJavascriptInterface("AppInterface");
        Method getLocation = appInterface.getClass().getMethod("getLocation", String.class, String.class);
        // setAccessible lets the reflective calls through even if the interface class itself is
        // not public.
        getLocation.setAccessible(true);
        // The location strings given here are expected to reach the request as LATITUDE and
        // LONGITUDE.
        getLocation.invoke(appInterface, "10.77", "106.70");
        Method makeToast = appInterface.getClass().getMethod("makeToast", String.class, boolean.class);
        makeToast.setAccessible(true);
        makeToast.invoke(appInterface, "Location found", false);
        assertEquals("Location found", ShadowToast.getTextOfLatestToast());

        view(a, R.id.txtSerial).setText("R-300");
        view(a, R.id.txtAspect).setText("Screen flickers");
        view(a, R.id.txtFullName).setText("Customer Three");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter: Phone number", dialogMessage());
        // The backend records every WarrantyRegistration call, so zero shows that nothing was sent
        // while a field was missing.
        assertEquals(0, backend.registrations.size());

        view(a, R.id.txtPhoneNumber).setText("0903");
        assertEquals(a.getString(R.string.msg_send_req_warranty_success), send(a, R.id.txtMsgRegistrator));
        // The recorded map holds each leaf element of the request's parameters under its local
        // name.
        Map<String, String> sent = backend.registrations.get(0);
        assertEquals("R-300", sent.get("SERIAL"));
        assertEquals("10.77", sent.get("LATITUDE"));
        assertEquals("106.70", sent.get("LONGITUDE"));
    }

    @Test
    public void parserResultReadsPastAMissingTagAndNothingFromNoAnswer() {
        assertNull(WSUtils.ParserResult(""));
        // This answer has no key or date tags; the parser is expected to give an empty key and
        // still read the message after them.
        ResultItem partial = WSUtils.ParserResult("<items><returncode>0</returncode><message>m</message></items>");
        assertEquals("0", partial.getCode());
        assertEquals("", partial.getKey());
        assertEquals("m", partial.getMessage());
    }
}
