/*
 * Fetches contact details through the inherited request mechanism and shows a phone number and an
 * address; each section is hidden when the response has no key for it. Three seconds after the
 * service connects, it sends request type 21 with this activity's Messenger. The reply reaches
 * MessageHandler, which passes it to handleResponse and then hides the progress bar. A failed
 * request shows an error view, and its retry button sends the same request again. Tapping the
 * number removes dashes and starts a call, first asking for CALL_PHONE if it has not been granted.
 */
package com.normevo.store787.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevo.store787.R;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReportTask;

public class ContactUsActivity extends HostActivity {

    private TextView contactNumberView, contactAddressView;
    private RelativeLayout contactNumberLayout;
    private LinearLayout reachUsHeading, callUsHeading, reachUsAtLayout;
    private String blankText = "";
    /**
     * Filled from the shown number text in handleResponse; it stays empty until a successful
     * response contains a number.
     */
    private String contactNumber = "";
    /**
     * contactNumber without dashes. It is set on each tap and read by dialContactNumber, including
     * when that runs later from the permission callback.
     */
    private String dialNumber = "";
    private SharedPreferences pref;
    private ProgressBar progressBar;
    private TextView errorDescription;
    private View errorView;
    private Button retryButton;

    /**
     * Wraps MessageHandler and is handed to every request, so replies arrive in handleMessage.
     */
    private Messenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        progressBar = (ProgressBar) findViewById(R.id.contact_us_progressbar);

        contactNumberView = (TextView) findViewById(R.id.txtView_contact_number);
        contactAddressView = (TextView) findViewById(R.id.txtView_reach_us_at_address);
        callUsHeading = (LinearLayout) findViewById(R.id.callus_heading_linearlayout);
        reachUsHeading = (LinearLayout) findViewById(R.id.layout_reach_us_heading);
        reachUsAtLayout = (LinearLayout) findViewById(R.id.layout_reach_us_at);

        errorView = findViewById(R.id.error_CategoriesPage);
        retryButton = (Button) findViewById(R.id.error_screen_retry_btn);
        errorDescription = (TextView) findViewById(R.id.error_screen_description);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown again and the error hidden before retrying; handleMessage
                // hides the spinner once the reply arrives.
                progressBar.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                // 21: contact details request
                sendRequest(21, null);
            }
        });

        pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        messenger = new Messenger(new MessageHandler());
        contactNumberLayout = (RelativeLayout) findViewById(R.id.layout_contact_number);
        contactNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: "555-123-4567" becomes "5551234567". Only dashes are removed; spaces
                // and brackets stay in the number.
                dialNumber = contactNumber.replaceAll("-", "");

                // Request code 1 ties this request to case 1 in onRequestPermissionsResult, which
                // dials once the permission is granted.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(ContactUsActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    android.support.v4.app.ActivityCompat.requestPermissions(
                            ContactUsActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            1);
                } else {
                    dialContactNumber();
                }
            }
        });

    }

    private void dialContactNumber() {
        // ACTION_CALL places the call directly instead of opening the dialer, which is why
        // CALL_PHONE must be granted first.
        Intent call = new Intent(Intent.ACTION_CALL);
        call.setData(Uri.parse("tel:" + dialNumber));
        startActivity(call);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appUtility.trackScreen(getString(R.string.contact_us_screen));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // grantResults is empty when the request is cancelled, so its length is checked
                // before index 0 is read; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    dialContactNumber();


                }
                return;
            }
        }
    }

    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The request is posted to a new Handler on the calling thread and sent after 3000 ms;
        // messenger is already set, because onCreate creates it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRequest(21, null);
            }
        }, 3000);
    }

    /**
     * Created in onCreate, so messages are handled on that thread's looper. Only what 21 is
     * handled here; any other code goes to the default Handler behaviour.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {

        public MessageHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 21:
                    handleResponse(msg);
                    // The spinner is hidden after handleResponse whether the request succeeded,
                    // failed or threw.
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void handleResponse(Message msg) {
        try {
            Bundle b = msg.getData();
            if (b != null) {
                // A missing REQUEST_STATUS reads as false and is treated as a failure.
                boolean reqSuccess = b.getBoolean("REQUEST_STATUS");
                if (reqSuccess) {
                    errorView.setVisibility(View.GONE);
                    // The payload is a JSON string stored under TAG. A null or malformed value
                    // throws into the catch below, which reports it and leaves the sections as
                    // they were.
                    JSONObject contactResponse = new JSONObject(b.getString("TAG"));

                    /*Contact Address*/
                    if (contactResponse.has(getResources().getString(R.string.contact_address))) {
                        // An empty value and the literal text "null" (what JSONObject.NULL becomes
                        // as a string) both show as blank. The section stays visible as long as
                        // the key is present.
                        if (!TextUtils.isEmpty(contactResponse.get(getResources().getString(R.string.contact_address)).toString()) && !contactResponse.get(getResources().getString(R.string.contact_address)).toString().equals("null"))
                            contactAddressView.setText(Html.fromHtml(contactResponse.get(getResources().getString(R.string.contact_address)).toString()));
                        else
                            contactAddressView.setText("");
                        reachUsHeading.setVisibility(View.VISIBLE);
                        reachUsAtLayout.setVisibility(View.VISIBLE);
                    } else {
                        reachUsHeading.setVisibility(View.GONE);
                        reachUsAtLayout.setVisibility(View.GONE);
                    }

                    /*Contact Number*/
                    if (contactResponse.has(getResources().getString(R.string.contact_number))) {
                        if (!TextUtils.isEmpty(contactResponse.get(getResources().getString(R.string.contact_number)).toString()) && !contactResponse.get(getResources().getString(R.string.contact_number)).toString().equals("null"))
                            contactNumberView.setText(Html.fromHtml(contactResponse.get(getResources().getString(R.string.contact_number)).toString()));
                        else
                            contactNumberView.setText("");
                        // The number is read back from the view after HTML rendering and then
                        // trimmed, so tags in the response stay out of the dial string; e.g.
                        // "<b>555-0100</b>" becomes "555-0100".
                        contactNumber = contactNumberView.getText().toString().trim();
                        callUsHeading.setVisibility(View.VISIBLE);
                        contactNumberLayout.setVisibility(View.VISIBLE);
                    } else {
                        callUsHeading.setVisibility(View.GONE);
                        contactNumberLayout.setVisibility(View.GONE);
                    }


                } else {
                    // On failure both sections are hidden and the connection message is shown;
                    // handleMessage hides the spinner again afterwards.
                    reachUsHeading.setVisibility(View.GONE);
                    reachUsAtLayout.setVisibility(View.GONE);
                    callUsHeading.setVisibility(View.GONE);
                    contactNumberLayout.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    errorDescription.setText(getResources().getString(R.string.check_internet));
                    progressBar.setVisibility(View.GONE);
                }

            }
        } catch (Exception e) {
            // Any exception, bad JSON included, is sent through ErrorReportTask, and the views
            // keep whatever state they had reached.
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id), getResources()
                    .getString(R.string.api_key), getClass()
                    .getSimpleName()).execute();
        }

    }

    /**
     * Shorthand that always uses this activity's messenger as the reply target.
     */
    public void sendRequest(int requestType, Bundle postParams) {
        sendRequest(requestType, postParams, messenger);
    }
}
