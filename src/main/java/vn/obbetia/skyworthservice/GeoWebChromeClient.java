package vn.obbetia.skyworthservice;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Lets the pages ask for the device's location.
 */
public class GeoWebChromeClient extends WebChromeClient {

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		callback.invoke(origin, true, false);
	}
}
