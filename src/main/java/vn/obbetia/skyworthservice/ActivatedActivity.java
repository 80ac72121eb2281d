/*
 * Hosts the activation form fragment full-screen and hands this activity's intent extras, such as
 * the menu index "pos", to it as its arguments.
 */
package vn.obbetia.skyworthservice;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Shows the warranty activation form for menu item "pos".
 */
public class ActivatedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = new ActivatedFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
