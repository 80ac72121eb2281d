/*
 * Builds the warranty check screen: on Send it checks connectivity, then that a serial was typed,
 * and posts the serial to the web service on a background task. The parsed reply replaces the
 * result text. A web page fragment fills the lower container on first creation.
 */
package vn.obbetia.skyworthservice;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Warranty check: sends the serial as "CheckWarranty" and shows the activation and expiry dates,
 * or the service's message; the support page below.
 */
public class CheckWarrantyActivity extends Activity {
    private TextView txtSerial, txtResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_warranty);
        String[] menutitles = getResources().getStringArray(R.array.titles);
        ((TextView) findViewById(R.id.lblTitle)).setText(menutitles[getIntent().getIntExtra("pos", 3)]);
        txtSerial = (TextView) findViewById(R.id.txtSerial);
        txtResult = (TextView) findViewById(R.id.txtResult);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckConnecting cn = new CheckConnecting(CheckWarrantyActivity.this);
                String serial = String.valueOf(txtSerial.getText());
                if (!cn.checkMobileInternetConn()) {
                    cn.showAlertDialog(CheckWarrantyActivity.this, getString(R.string.dialog_tile),
                            getString(R.string.msg_disconnect), false);
                } else if (serial.isEmpty()) {
                    Utils.showDialog(CheckWarrantyActivity.this, getString(R.string.information),
                            getString(R.string.msg_pls_enter) + " " + getString(R.string.serial).replace(" *", ""));
                } else {
                    new AccessWebServiceTask().execute(serial);
                }
            }
        });
        // Skipped on recreation, when the fragment manager restores the existing page.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.web_container, new WebViewFragment2()).commit();
        }
    }

    private void ProcessExecute(String result) {
        ResultItem rs = WSUtils.ParserResult(result);
        String msg = "";
        // Code "1" formats the activation and expiry dates into msg_warranty; other codes show the
        // service's message, and a null parse leaves the result empty.
        if (rs != null) {
            msg = rs.getCode().equals("1")
                    ? getString(R.string.msg_warranty, rs.getActivatedDate(), rs.getExpireddate())
                    : rs.getMessage();
        }
        txtResult.setText(msg);
    }

    private class AccessWebServiceTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread with the serial as the only request parameter.
            return WSUtils.CallExecutionEx("CheckWarranty", WSUtils.GenParams(params[0]));
        }

        protected void onPostExecute(String result) {
            ProcessExecute(result);
        }
    }
}
