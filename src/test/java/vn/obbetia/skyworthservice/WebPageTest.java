/*
 * Robolectric tests of SecondActivity, the web page screen chosen by the pos extra, using
 * ShadowWebView so no page is actually fetched. They cover loading and link handling, back
 * navigation through the activity and through the view's key listener, the error dialog and
 * downloads. They also cover the offline dialog and the pos 6 page that hands off to another
 * activity.
 */
package vn.obbetia.skyworthservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private static SecondActivity open(int pos) {
        return Robolectric.buildActivity(SecondActivity.class, new Intent().putExtra("pos", pos)).setup().get();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pageLoadsKeepsLinksWalksBackAndHandlesErrorsAndDownloads() {
        SecondActivity page = open(8);
        assertEquals("News", page.getTitle());
        WebView web = (WebView) page.findViewById(R.id.webview1);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://service-portal.example/news", shadow.getLastLoadedUrl());

        shadow.performSuccessfulPageLoadClientCallbacks(); // from here on, pages finish loading
        // The client is expected to load the link in the same view; idling the looper runs what it
        // posted.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://service-portal.example/news/1");
        shadowOf(page.getMainLooper()).idle();
        assertEquals("http://service-portal.example/news/1", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        shadow.pushEntryToHistory("http://service-portal.example/news"); // the history the engine keeps
        shadow.pushEntryToHistory("http://service-portal.example/news/1");
        // With two history entries Back is expected to go back one page instead of finishing.
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadow.pushEntryToHistory("http://service-portal.example/news/2");
        shadow.pushEntryToHistory("http://service-portal.example/news/3");
        // View keeps its key listener in a private ListenerInfo object with no public getter, so
        // it is read by reflection.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadow.getGoBackInvocations()); // one press, one page back

        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP; the page is expected to show the disconnect
        // dialog and load empty data into the view.
        shadow.getWebViewClient().onReceivedError(web, -2, "failed", "http://service-portal.example/news/1");
        assertEquals(page.getString(R.string.msg_disconnect), dialogMessage());
        assertEquals("", shadow.getLastLoadData().data);

        shadow.getDownloadListener().onDownloadStart("http://service-portal.example/manual.pdf", "", "", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        // One DownloadManager request is expected to be queued for the file.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noConnectionShowsTheDisconnectDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the screen is expected to show the dialog and load nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        SecondActivity page = open(1);
        assertEquals(page.getString(R.string.msg_disconnect), dialogMessage());
        assertEquals(null, shadowOf((WebView) page.findViewById(R.id.webview1)).getLastLoadedUrl());
    }

    @Test
    public void facebookPageOpensTheWebPageOrTheApp() {
        // pos 6 starts another activity for a social page instead of loading in the view; the link
        // depends on whether the app's package is installed.
        assertEquals("https://www.facebook.com/100200300400500",
                shadowOf(open(6)).getNextStartedActivity().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/100200300400500", shadowOf(open(6)).getNextStartedActivity().getDataString());
    }
}
