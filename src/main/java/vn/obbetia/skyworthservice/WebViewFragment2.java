/*
 * Shows a web page in a WebView, or sends a "facebook:" address to the Facebook app or a browser.
 * onCreateView first checks mobile connectivity, then takes the url argument or the support url
 * resource. It then either calls openFacebookApp or sets up the WebView with JavaScript, a
 * geolocation chrome client, in-view link loading, a download toast and a JavaScript bridge named
 * AppInterface. A progress panel covers the page until loading finishes. webview stays null unless
 * the WebView path ran; refresh checks for this, and canGoBack and goBack depend on it.
 */
package vn.obbetia.skyworthservice;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class WebViewFragment2 extends Fragment {

    private static final String KEY_LOAD_URL_STRING =
            "com.google.android.gtv.nativewebsample.KEY_LOAD_URL_STRING";
    private static final int MSG_LOAD_WEBVIEW_ACTION = 0;
    /**
     * Fields shared between onCreateView and the listeners, callbacks and public methods set up
     * there.
     */
    View rootView;
    WebView webview;
    ProgressDialog mProgress;
    LinearLayout progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.web_fragment2, container, false);

        CheckConnecting cn = new CheckConnecting(rootView.getContext());
        if (!cn.checkMobileInternetConn()) {
            String errMsg = getString(R.string.msg_disconnect);
            cn.showAlertDialog(rootView.getContext(), getString(R.string.dialog_tile), errMsg, false);
        } else {
            String url;
            Bundle bundle = getArguments();
            if (bundle != null) {
                // When arguments exist, their "url" entry is used; otherwise the support page
                // resource is the default.
                url = "" + bundle.getString("url");
            } else {
                url = getString(R.string.url_support);
            }

            // An empty url leaves the inflated layout as it is, with no WebView set up.
            if (url.isEmpty()) {
                return rootView;
            }

            // Any occurrence of "facebook:" selects the app path, and every occurrence is
            // stripped, so "facebook:12345" passes "12345" as the id.
            if (url.indexOf("facebook:") > -1) {
                openFacebookApp(url.replace("facebook:", ""));
            } else {
                webview = (WebView) rootView.findViewById(R.id.webview2);
                WebSettings settings = webview.getSettings();
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setJavaScriptEnabled(true);

                // Set up permission to show the location
                webview.setWebChromeClient(new GeoWebChromeClient());

                //Progress Bar
                progress = (LinearLayout) rootView.findViewById(R.id.progressbar_view2);
                // The WebView stays hidden behind the progress panel until onPageFinished swaps
                // the two.
                progress.setVisibility(View.VISIBLE);
                webview.setVisibility(View.GONE);

                //Show webview
                webview.loadUrl(url);
                webview.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean b = false;
                        // Back moves through the page history while there is any and consumes the
                        // key; returning false otherwise leaves the key to the activity.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN &&
                                webview.canGoBack()) {
                            webview.goBack();
                            b = true;
                        }
                        return b;
                    }
                });

                webview.setFocusable(true);
                // Page scripts can call AppInterface.makeToast and AppInterface.getLocation.
                webview.addJavascriptInterface(new WebViewJavaScriptInterface(rootView.getContext()), "AppInterface");
                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every link loads in this same WebView instead of leaving for another
                        // app.
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        view.setVisibility(View.VISIBLE);
                        // The panel is hidden on the first finished load; later loads find it
                        // already gone and skip this.
                        if (progress.isShown()) {
                            progress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        CheckConnecting cn = new CheckConnecting(rootView.getContext());
                        String errMsg = getString(R.string.msg_disconnect);
                        cn.showAlertDialog(rootView.getContext(), getString(R.string.dialog_tile), errMsg, false);
                        // After the disconnect alert, the error page is replaced with an empty
                        // document.
                        view.loadData("", "text/html", "UTF-8");

                        super.onReceivedError(view, errorCode, getString(R.string.msg_disconnect), failingUrl);
                    }
                });
                
                webview.setDownloadListener(new DownloadListener() {

                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        // Downloads are not started; the user only sees a toast.
                        Toast.makeText(rootView.getContext(), "Thong tin download", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        return rootView;
    }

    private class WebViewJavaScriptInterface {

        private Context context;

        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            Toast.makeText(context, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }

        @JavascriptInterface
        public void getLocation(String latitude, String longitude) {
            // Stores the coordinates on the host activity's intent, where
            // WarrantyRegistrationFragment reads them when it submits.
            getActivity().getIntent().putExtra("latitude", latitude);
            getActivity().getIntent().putExtra("longitude", longitude);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after the first onCreateView, so the page just requested is reloaded.
        refresh();
    }

    public boolean canGoBack() {
        // Requires that onCreateView took the WebView path, as goBack below does too.
        return webview.canGoBack();
    }

    public void goBack() {
        webview.goBack();
    }

    private void openFacebookApp(String fbId) {
        String facebookUrl = "https://www.facebook.com/" + fbId;
        try {
            // Looking up the Facebook app package throws NameNotFoundException when it is not
            // installed, and the catch then opens the web url.
            int versionCode = getActivity().getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo("com.facebook.katana", 0).versionCode;

            if (!fbId.isEmpty()) {
                //Khi thiet bi da cai dat ung dung Facebook
                Uri uri = Uri.parse("fb://page/" + fbId);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else {
                if (versionCode >= 3002850 && !facebookUrl.isEmpty()) {
                    Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    Uri uri = Uri.parse(facebookUrl);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            //Khi thiet bi chua cai dat Facebook
            Uri uri = Uri.parse(facebookUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public void refresh() {
        // webview is null when the device was offline, the url was empty or the Facebook path ran,
        // so there is nothing to reload.
        if (webview != null) {
            webview.reload();
        }
    }
}
