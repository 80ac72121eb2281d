/*
 * Shows a warranty registration form and submits it to the SOAP service. A Send click checks
 * mobile connectivity, then Validate, and only when both pass does it start AccessWebServiceTask.
 * The task's background step reads the form through WarrantyRegistration and calls WSUtils; its
 * UI-thread step gives the raw reply to ProcessExecute for the status message. The coordinates
 * sent with the form are the latitude and longitude extras on the host activity's intent, which
 * the web view fragments' getLocation bridge writes.
 */
package vn.obbetia.skyworthservice;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Objects;

public class WarrantyRegistrationFragment extends Fragment {
    /**
     * Kept so the click handler, the background task and ProcessExecute can all look up the form
     * views.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] menutitles = getResources().getStringArray(R.array.titles);
        rootView = inflater.inflate(R.layout.warranty_registration_fragment, container, false);

        TextView lblTitle = (TextView) rootView.findViewById(R.id.lblTitle);
        // The "pos" argument indexes the titles array, so it must be present and within the
        // array's bounds.
        lblTitle.setText(menutitles[getArguments().getInt("pos")]);

        Button bt = (Button) rootView.findViewById(R.id.btnSend);
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                CheckConnecting cn = new CheckConnecting(rootView.getContext());
                if (!cn.checkMobileInternetConn()) {
                    String errMsg = getString(R.string.msg_disconnect);
                    cn.showAlertDialog(rootView.getContext(), getString(R.string.dialog_tile), errMsg, false);
                } else {
                    if (Validate()) {
                        // A new task is made on each click, because an AsyncTask instance can be
                        // executed only once.
                        new AccessWebServiceTask().execute();
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Starts from the error message, so an empty reply (null from ParserResult) reports an error;
     * only a return code of exactly "1" counts as success.
     */
    private void ProcessExecute(String result) {
        ResultItem rs = WSUtils.ParserResult(result);
        String msg = getResources().getString(R.string.msg_send_req_warranty_error);

        if (rs != null) {
            if (rs.getCode().equals("1")) {
                msg = getResources().getString(R.string.msg_send_req_warranty_success);
            } else {
                msg = getResources().getString(R.string.msg_send_req_warranty_error);
            }
        }

        TextView et = (TextView) rootView.findViewById(R.id.txtMsgRegistrator);
        et.setText(msg);
    }

    private String WarrantyRegistration() {
        String result = "";
        try {
            TextView et = (TextView) rootView.findViewById(R.id.txtSerial);
            String serial = String.valueOf(et.getText());

            et = (TextView) rootView.findViewById(R.id.txtModel);
            String model = String.valueOf(et.getText());

            et = (TextView) rootView.findViewById(R.id.txtPurchaseDate);
            String purchaseDate = String.valueOf(et.getText());

            et = (TextView) rootView.findViewById(R.id.txtPlacePurchase);
            String placePurchase = String.valueOf(et.getText());

            et = (TextView) rootView.findViewById(R.id.txtAspect);
            String aspect = String.valueOf(et.getText());

            et = (TextView) rootView.findViewById(R.id.txtFullName);
            String customer = String.valueOf(et.getText());

            et = (TextView) rootView.findViewById(R.id.txtPhoneNumber);
            String phoneNumber = String.valueOf(et.getText());

            et = (TextView) rootView.findViewById(R.id.txtEmailAddress);
            String email = String.valueOf(et.getText());

            et = (TextView) rootView.findViewById(R.id.txtAddress);
            String address = String.valueOf(et.getText());

            et = (TextView) rootView.findViewById(R.id.txtNote);
            String note = String.valueOf(et.getText());

            // Objects.toString turns missing extras into "", so the LATITUDE and LONGITUDE tags
            // are left empty rather than holding "null".
            String latitude = Objects.toString(getActivity().getIntent().getStringExtra("latitude"), "");
            String longitude = Objects.toString(getActivity().getIntent().getStringExtra("longitude"), "");

            // The aspect field is sent as the STATUS value.
            String xmlParams = WSUtils.GenParams(serial, model, purchaseDate, placePurchase, aspect, customer,
                    phoneNumber, email, address, note, latitude, longitude);

            // Returns "" when the call fails, which ProcessExecute then shows as an error.
            result = WSUtils.CallExecutionEx("WarrantyRegistration", xmlParams);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Checks the four required fields: serial, aspect, full name and phone. Each empty field adds
     * its resource label, with the " *" marker removed, to a list joined by ", ". For example, an
     * empty serial and phone give msg_pls_enter, a space, the serial label, ", " and the phone
     * label. Returns true only when none is empty; otherwise it shows that text in a dialog and
     * returns false.
     */
    private boolean Validate() {
        String msg = "";
        String cm = "";

        TextView et = (TextView) rootView.findViewById(R.id.txtSerial);
        if (et.getText().length() == 0) {
            msg = getResources().getString(R.string.serial).replace(" *", "");
            cm = ", ";
        }

        et = (TextView) rootView.findViewById(R.id.txtAspect);
        if (et.getText().length() == 0) {
            msg += cm + getResources().getString(R.string.aspect).replace(" *", "");
            cm = ", ";
        }

        et = (TextView) rootView.findViewById(R.id.txtFullName);
        if (et.getText().length() == 0) {
            msg += cm + getResources().getString(R.string.customer).replace(" *", "");
            cm = ", ";
        }

        et = (TextView) rootView.findViewById(R.id.txtPhoneNumber);
        if (et.getText().length() == 0) {
            // cm is not set here because phone is the last field checked.
            msg += cm + getResources().getString(R.string.phone_number).replace(" *", "");
        }

        if (msg.isEmpty()) {
            return true;
        } else {
            msg = getResources().getString(R.string.msg_pls_enter) + " " + msg;
            Utils.showDialog(rootView.getContext(), getResources().getString(R.string.information), msg);
            return false;
        }
    }

    private class AccessWebServiceTask extends AsyncTask<String, String, String> {

        /**
         * Runs off the UI thread; params is unused, and the reply string goes on to onPostExecute.
         */
        @Override
        protected String doInBackground(String... params) {
            return WarrantyRegistration();
        }

        /**
         * Runs on the UI thread, so ProcessExecute may update the message view.
         */
        protected void onPostExecute(String result) {
            ProcessExecute(result);
        }
    }
}
