/*
 * Builds and shows an alert dialog with the given title and message and the platform alert icon;
 * no buttons are added.
 */
package vn.obbetia.skyworthservice;

import android.app.AlertDialog;
import android.content.Context;

public class Utils {
	public static void showDialog(Context ct, String title, String msg) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ct);
		dlgBuilder.setTitle(title);		
		dlgBuilder.setMessage(msg);
		AlertDialog dlg = dlgBuilder.create();
		dlg.setIcon(android.R.drawable.ic_dialog_alert);
		dlg.show();		
	}	

}
