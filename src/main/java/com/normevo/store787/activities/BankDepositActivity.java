/*
 * Shows the bank deposit instructions for an order and asks the user to confirm before going to
 * the thank-you screen. initViews reads the payment amount and order id from the launching intent
 * and sets up the confirm dialog. loadBankDetails then parses a JSON object from the same intent
 * and adds one label/value row for each key. onCreate has to run initViews first, because it looks
 * up the container the rows are added to. The back key is ignored, so the dialog's positive button
 * is the only way forward.
 */
package com.normevo.store787.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.store787.R;

import java.util.Iterator;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReportTask;

public class BankDepositActivity extends HostActivity {

    private Button confirmButton;
    private LinearLayout detailsContainer;
    private String orderId;
    /**
     * 0 when the intent has no payment_amount extra; it is passed on to ThankYouActivity
     * unchanged.
     */
    private float paymentAmount;

    @Override
    protected void onResume() {
        super.onResume();
        appUtility.trackScreen(getString(R.string.bank_deposit_screen));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_deposit);
        initViews();
        loadBankDetails();

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Removes the navigation icon from the inherited toolbar; any exception here is
            // caught, so the screen still starts.
            toolbar.setNavigationIcon(null);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // The shared toolbar menu is reused with its search item taken out for this screen.
        menu.removeItem(R.id.action_search);
        return true;
    }

    private void initViews() {
        paymentAmount = getIntent().getFloatExtra("payment_amount", 0f);
        orderId = getIntent().getStringExtra("orderId");
        detailsContainer = (LinearLayout) findViewById(R.id.linearLayout_below_list);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        setTitle(getString(R.string.title_bank_deposit));
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BankDepositActivity.this);
                builder.setMessage(R.string.confirm_noted_bank_details)
                        .setPositiveButton("Yes, proceed.", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(BankDepositActivity.this, ThankYouActivity.class);
                                intent.putExtra("payment_amount", paymentAmount);
                                intent.putExtra("orderId", orderId);
                                // Finishing before the next screen starts keeps this activity off
                                // the back stack, so the user cannot come back to it.
                                BankDepositActivity.this.finish();
                                startActivity(intent);
                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();

            }
        });

    }

    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {

    }

    /**
     * super is not called, so pressing back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    private void loadBankDetails() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                // getExtras() returns null when there are no extras, and the string is null when
                // the key is missing; either case throws, as does malformed JSON, and the catch
                // stops adding rows.
                String bankDetailsString = intent.getExtras().getString("bank_deposit_detail");
                JSONObject bankDetails = new JSONObject(bankDetailsString);
                // Example: {"Bank":"X","Account":"123"} produces two rows, label Bank with value X
                // and label Account with value 123.
                Iterator<String> it = bankDetails.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Each value is converted with toString, so numbers and nested objects appear
                    // as their JSON text.
                    addDetailRow(key, bankDetails.get(key).toString());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    private void addDetailRow(String label, String value) {
        // Inflated with no parent and then appended to detailsContainer, so each call adds one
        // more row under the previous ones.
        View v = getLayoutInflater().inflate(R.layout.bank_details_list, null);

        TextView labelTv = (TextView) v.findViewById(R.id.textview_label);
        TextView valueTv = (TextView) v.findViewById(R.id.textview_value);

        labelTv.setText(label);
        valueTv.setText(value);

        detailsContainer.addView(v);

    }
}
