/*
 * Puts HomeFragment into the content area on first creation only; on recreation the fragment
 * manager restores it, so it is never added twice.
 */
package vn.obbetia.skyworthservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: shows the home screen.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new HomeFragment()).commit();
		}
	}
}
