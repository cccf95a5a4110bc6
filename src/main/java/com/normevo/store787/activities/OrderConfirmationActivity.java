package com.normevo.store787.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.normevo.store787.R;

import plobalapps.android.baselib.models.CheckoutInfo;

/**
 * The order to confirm. Started by the cart with request code 302 and [add] CheckoutInfo; it
 * returns [add] with the checkout as it stands.
 */
public class OrderConfirmationActivity extends HostActivity {

    private Messenger replyMessenger;
    private ArrayAdapter<String> adapter;
    private CheckoutInfo checkoutInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        updateTitle(getString(R.string.title_order_confirmation));
        replyMessenger = new Messenger(new MessageHandler());
        checkoutInfo = (CheckoutInfo) getIntent().getSerializableExtra(getString(R.string.add));
        TextView emptyText = (TextView) findViewById(R.id.simple_list_empty);
        emptyText.setText(R.string.order_confirmation_empty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.simple_list);
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
    }

    /**
     * Sends nothing yet: the service has no place-order request so far.
     */
    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra(getString(R.string.add), checkoutInfo);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    /**
     * The bank-deposit payment: its details come with the place-order reply.
     */
    private void openBankDeposit(String bankDepositDetail, float paymentAmount, String orderId) {
        Intent intent = new Intent(this, BankDepositActivity.class);
        intent.putExtra("bank_deposit_detail", bankDepositDetail);
        intent.putExtra("payment_amount", paymentAmount);
        intent.putExtra("orderId", orderId);
        startActivity(intent);
        finish();
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Replies to the place-order request are handled here.
        }
    }
}
