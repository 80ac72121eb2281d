package vn.obbetia.skyworthservice;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * The warranty registration form for menu item "pos", with the location page beside it; the page
 * puts the latitude and longitude into this activity's intent for the request.
 */
public class WarrantyRegistrationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warranty_registration);
        if (savedInstanceState == null) {
            Fragment fragment = new WarrantyRegistrationFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .replace(R.id.registration_container, fragment)
                    .replace(R.id.location_container, new WebViewFragment3())
                    .commit();
        }
    }
}
