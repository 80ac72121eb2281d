package vn.obbetia.skyworthservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the web page of menu item "pos" with the item's title.
 */
public class SecondActivity extends Activity {
	private MyWebViewFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int pos = getIntent().getIntExtra("pos", 0);
		setTitle(getResources().getStringArray(R.array.titles)[pos]);
		if (savedInstanceState == null) {
			Bundle data = new Bundle();
			data.putString("url", getResources().getStringArray(R.array.pageurl)[pos]);
			fragment = new MyWebViewFragment();
			fragment.setArguments(data);
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		} else {
			fragment = (MyWebViewFragment) getFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history before it leaves the screen.
		if (fragment.webview != null && fragment.canGoBack()) {
			fragment.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
