/*
 * Shows a web page inside the fragment. onCreateView first checks mobile connectivity and only
 * shows an alert when it is missing; otherwise it takes the "url" argument, or a fixed address
 * when no arguments were set, and either hands a "facebook:" link to openFacebookApp or loads the
 * page into the WebView. A progress view stays up until a page finishes, links stay in the same
 * WebView, Back steps through its history and downloads go to the system DownloadManager. onResume
 * reloads through refresh, which does nothing when no WebView was set up.
 */
package vn.obbetia.skyworthservice;

import android.app.DownloadManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class MyWebViewFragment extends Fragment {

	WebView webview;
	View rootView;
	LinearLayout progress;
	ProgressDialog mProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.web_fragment, container, false);
		CheckConnecting cn = new CheckConnecting(rootView.getContext());		
		// When offline only the alert is shown and the bare layout returned, leaving webview null.
		if (!cn.checkMobileInternetConn()){
			cn.showAlertDialog(rootView.getContext(), getString(R.string.dialog_tile),
					getString(R.string.msg_disconnect),false);			
		}
		else{
			Bundle bundle = this.getArguments();
			String url="";
			if (bundle != null) {								
				url+= bundle.getString("url");
			}
			else url = "http://service-portal.example/app";		
		
			// An empty URL also returns the layout with nothing loaded and webview left null.
			if (url.isEmpty()) return rootView;
			if (url.indexOf("facebook:") > -1) {
				openFacebookApp(url.replace("facebook:", ""));
			} else {
				webview = (WebView) rootView.findViewById(R.id.webview1);
				WebSettings settings = webview.getSettings();
				// JavaScript is enabled and may open windows; pinch zoom stays available while the
				// on-screen zoom buttons are hidden.
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				settings.setBuiltInZoomControls(true);
				settings.setDisplayZoomControls(false);
				settings.setJavaScriptEnabled(true);
				webview.setWebChromeClient(new GeoWebChromeClient());
				progress = (LinearLayout) rootView
						.findViewById(R.id.progressbar_view);
				// The progress view is shown and the WebView hidden until onPageFinished swaps
				// them.
				progress.setVisibility(View.VISIBLE);
				webview.setVisibility(View.GONE);
				webview.loadUrl(url);
				
				webview.setOnKeyListener(new View.OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						
						boolean handled = false;
						// A Back press (its key down) steps one page back through web history; otherwise
						// this returns false, so the activity handles Back.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webview.canGoBack()) {       
				            webview.goBack();
				            handled = true;
				        }
						return handled;
					}
				});
				
				// Focusable so the WebView can receive the key events the listener above handles.
				webview.setFocusable(true);
				webview.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
					
					// Runs after each page load, later navigations included; the isShown check
					// hides the progress view only while it is still visible.
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						view.setVisibility(View.VISIBLE);
						if (progress.isShown()) {
							progress.setVisibility(View.GONE);
						}
					}
	
					// Handle error
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						CheckConnecting cn = new CheckConnecting(rootView.getContext());					
						cn.showAlertDialog(rootView.getContext(), getString(R.string.dialog_tile),
								getString(R.string.msg_disconnect),false);					
						view.loadData("", "text/html", "UTF-8");
						super.onReceivedError(view, errorCode,getString(R.string.msg_disconnect), failingUrl);
					}
	
				});
				webview.setDownloadListener(new DownloadListener() {

					@Override
					public void onDownloadStart(String url, String userAgent,
							String contentDisposition, String mimetype,
							long contentLength) {
						
						// The file name is guessed from the URL alone, as the disposition and MIME
						// type are passed as null, with "download" as the fallback. The file goes
						// to the public Downloads folder, and its notification stays after
						// completion.
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
						String fileName = URLUtil.guessFileName(url, null, null);
	                    if (fileName == null) {
	                        fileName  = "download";
	                    }
						
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
						DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
						dm.enqueue(request);
						Toast.makeText(getActivity(), "Downloading File", //To notify the Client that the file is being downloaded
						        Toast.LENGTH_SHORT).show(); 

					}					
					
				});				
			}
			
		}

		return rootView;
	}
	private static final String KEY_LOAD_URL_STRING =
	        "com.google.android.gtv.nativewebsample.KEY_LOAD_URL_STRING";

	private static final int MSG_LOAD_WEBVIEW_ACTION = 0;


	/**
	 * Reloads on every resume, including the first one right after onCreateView.
	 */
	public void onResume() {
	    super.onResume();
		refresh();
	}

	/**
	 * Both delegate to webview, which is assigned only when an ordinary page URL was loaded; in
	 * the offline, empty-URL and "facebook:" cases it is null.
	 */
	public boolean canGoBack() {
		 return webview.canGoBack();
	 }
	public void goBack() {
		webview.goBack();	 
	 }

	/**
	 * Makes the same app-or-browser choice as LoginActivity.openFacebookApp but goes through
	 * getActivity(), so the fragment must be attached when it runs.
	 */
	private void openFacebookApp(String id) {
		String facebookUrl = "https://www.facebook.com/"+ id;
		try {
			int versionCode = getActivity()
					.getApplicationContext()
					.getPackageManager()
					.getPackageInfo("com.facebook.katana", 0).versionCode;
			if (!id.isEmpty()) {
				// Open facebook page by its id
				Uri uri = Uri.parse("fb://page/" + id);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else if ((versionCode >= 3002850)
					&& (facebookUrl.isEmpty() == false)) {
				// open page by URL
				Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else {
				// open page in an external browser.
				Uri uri = Uri.parse(facebookUrl);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Facebook App not installed : open facebook
			// mobile page in an external browser.
			Uri uri = Uri.parse(facebookUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	/**
	 * The null check covers every path in onCreateView that never assigned webview.
	 */
	public void refresh() {
		if (webview != null) webview.reload();
	}
}
