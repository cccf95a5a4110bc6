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

import java.util.ArrayList;

import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.CheckoutInfo;

/**
 * The customer's addresses. Started by the cart with request code 300, it returns [cartValid],
 * [validate_list] and [add] once the order's address is chosen and the cart validated.
 */
public class MyAddressesActivity extends HostActivity {

    private Messenger replyMessenger;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        updateTitle(getString(R.string.title_my_addresses));
        replyMessenger = new Messenger(new MessageHandler());
        TextView emptyText = (TextView) findViewById(R.id.simple_list_empty);
        emptyText.setText(R.string.my_addresses_empty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.simple_list);
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
    }

    /**
     * Sends nothing yet: the service has no address request so far.
     */
    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }

    /**
     * The result the cart reads for request code 300.
     */
    private void finishWithValidation(String cartValid, ArrayList<CartItem> validateList, CheckoutInfo checkoutInfo) {
        Intent data = new Intent();
        data.putExtra(getString(R.string.cartValid), cartValid);
        data.putExtra(getString(R.string.validate_list), validateList);
        data.putExtra(getString(R.string.add), checkoutInfo);
        setResult(RESULT_OK, data);
        finish();
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Replies to the address and validation requests are handled here.
        }
    }
}
