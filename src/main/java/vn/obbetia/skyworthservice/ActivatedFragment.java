/*
 * Builds the activation form, checks connectivity and then the required fields on Send, and posts
 * the four field values to the web service on a background task. The raw reply is parsed by
 * WSUtils.ParserResult back on the UI thread, and the outcome text replaces whatever the result
 * view showed. rootView is set in onCreateView and read by every later step, so textOf, Validate
 * and ProcessExecute only work once the view exists.
 */
package vn.obbetia.skyworthservice;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Warranty activation: sends the serial, customer, phone and address as "Activated" and shows
 * the key and dates, or the service's message.
 */
public class ActivatedFragment extends Fragment {
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] menutitles = getResources().getStringArray(R.array.titles);
        rootView = inflater.inflate(R.layout.activated_fragment, container, false);

        TextView lblTitle = (TextView) rootView.findViewById(R.id.lblTitle);
        // The heading is the titles array entry at the "pos" argument, so the caller must pass an
        // index within that array.
        lblTitle.setText(menutitles[getArguments().getInt("pos")]);

        rootView.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckConnecting cn = new CheckConnecting(rootView.getContext());
                // Connectivity is checked first, so with no network the user sees the disconnect
                // warning even when fields are empty.
                if (!cn.checkMobileInternetConn()) {
                    cn.showAlertDialog(rootView.getContext(), getString(R.string.dialog_tile),
                            getString(R.string.msg_disconnect), false);
                } else if (Validate()) {
                    // The order serial, name, phone, address must match the positions
                    // doInBackground reads from params.
                    new AccessWebServiceTask().execute(textOf(R.id.txtSerial), textOf(R.id.txtFullName),
                            textOf(R.id.txtPhoneNumber), textOf(R.id.txtAddress));
                }
            }
        });
        return rootView;
    }

    private String textOf(int id) {
        // String.valueOf turns the view's CharSequence into a String; nothing is trimmed, so a
        // field holding only spaces counts as filled.
        return String.valueOf(((TextView) rootView.findViewById(id)).getText());
    }

    /**
     * Collects the labels of empty required fields, joined by ", "; address is not checked.
     * Example: serial and phone empty gives the serial label, ", " and the phone label, each with
     * " *" removed, after msg_pls_enter.
     */
    private boolean Validate() {
        int[] ids = {R.id.txtSerial, R.id.txtFullName, R.id.txtPhoneNumber};
        int[] labels = {R.string.serial, R.string.customer, R.string.phone_number};
        String msg = "";
        for (int i = 0; i < ids.length; i++) {
            if (textOf(ids[i]).isEmpty()) {
                msg += (msg.isEmpty() ? "" : ", ") + getString(labels[i]).replace(" *", "");
            }
        }
        if (msg.isEmpty()) {
            return true;
        }
        Utils.showDialog(rootView.getContext(), getString(R.string.information),
                getString(R.string.msg_pls_enter) + " " + msg);
        return false;
    }

    private void ProcessExecute(String result) {
        ResultItem rs = WSUtils.ParserResult(result);
        String msg = "";
        if (rs != null) {
            // Code "1" means success and formats key, activation date and expiry date into
            // msg_activated; any other code shows the service's own message, and a null parse
            // leaves the result empty.
            msg = rs.getCode().equals("1")
                    ? getString(R.string.msg_activated, rs.getKey(), rs.getActivatedDate(), rs.getExpireddate())
                    : rs.getMessage();
        }
        ((TextView) rootView.findViewById(R.id.txtResult)).setText(msg);
    }

    private class AccessWebServiceTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; the four params become the request parameters of the
            // "Activated" call.
            return WSUtils.CallExecutionEx("Activated", WSUtils.GenParams(params[0], params[1], params[2], params[3]));
        }

        protected void onPostExecute(String result) {
            ProcessExecute(result);
        }
    }
}
