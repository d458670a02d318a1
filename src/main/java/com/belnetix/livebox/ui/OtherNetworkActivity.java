/*
 * A form where the user types an SSID and password, started for a result. Join returns both as
 * extras with RESULT_OK, but only when the SSID is not empty. Cancel returns RESULT_CANCELED.
 * parseReturnIntent turns the returned extras back into a NetworkConfig for the caller.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;

public class OtherNetworkActivity extends AppCompatActivity {

    /**
     * The same keys are written in joinNetwork and read in parseReturnIntent.
     */
    private static final String KEY_SSID = "ssid";

    private static final String KEY_PASSWD = "passwd";

    private TextView txtTitle, txtCancel, txtConfirm;
    private EditText editSsid, editPasswd;

    /**
     * The caller's requestCode comes back in its onActivityResult together with the result set
     * here.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, OtherNetworkActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_network);

        initViews();
    }

    private void initViews() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.other_network);
        txtCancel = (TextView) findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        txtConfirm = (TextView) findViewById(R.id.txtConfirm);
        txtConfirm.setText(R.string.join);
        txtConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinNetwork();
            }
        });

        editSsid = (EditText) findViewById(R.id.editSsid);
        editPasswd = (EditText) findViewById(R.id.editPasswd);
    }

    /**
     * Only an empty SSID is rejected, with a toast while the form stays open; an empty password is
     * returned as "".
     */
    private void joinNetwork() {
        if (editSsid.getText().toString().isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.network_ssid_is_empty, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.putExtra(KEY_SSID, editSsid.getText().toString());
            intent.putExtra(KEY_PASSWD, editPasswd.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * The intent must not be null; a missing extra leaves its field null.
     */
    public static NetworkConfig parseReturnIntent(Intent intent) {
        NetworkConfig networkConfig = new NetworkConfig();
        if (intent.hasExtra(KEY_SSID)) {
            networkConfig.ssid = intent.getStringExtra(KEY_SSID);
        }
        if (intent.hasExtra(KEY_PASSWD)) {
            networkConfig.passwd = intent.getStringExtra(KEY_PASSWD);
        }
        return networkConfig;
    }

    public static class NetworkConfig {
        public String ssid, passwd;
    }
}
