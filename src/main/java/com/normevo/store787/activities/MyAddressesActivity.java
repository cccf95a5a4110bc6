package com.normevo.store787.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.normevo.store787.R;

import java.util.ArrayList;

import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.CheckoutInfo;
import plobalapps.android.baselib.utils.CartDatabase;

/**
 * The customer's addresses (request 45), with a form for a new one when there is none or the add
 * button is tapped. Opened for a result (the cart's request code 300), choosing one validates the
 * cart (request 31) and returns [cartValid], [validate_list] and [add], as the cart reads them.
 */
public class MyAddressesActivity extends HostActivity {

    private Messenger replyMessenger;
    private ArrayAdapter<String> adapter;
    private ArrayList<CheckoutInfo> addresses = new ArrayList<>();
    private CheckoutInfo chosen;
    private View form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_addresses);
        updateTitle(getString(R.string.title_my_addresses));
        replyMessenger = new Messenger(new MessageHandler());
        form = findViewById(R.id.address_form);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.address_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getCallingActivity() == null) {
                    return;
                }
                chosen = addresses.get(position);
                // the order confirmation reads it when the cart passes validation
                CartDatabase.setPendingCheckout(chosen);
                Bundle data = new Bundle();
                data.putString("TAG", getString(R.string.validate));
                sendRequest(31, data, replyMessenger);
            }
        });
        findViewById(R.id.address_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                form.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.address_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckoutInfo info = new CheckoutInfo();
                info.setName(text(R.id.address_name));
                info.setAddress(text(R.id.address_line));
                info.setCity(text(R.id.address_city));
                info.setZip(text(R.id.address_zip));
                info.setCountry(text(R.id.address_country));
                info.setPhone(text(R.id.address_phone));
                Bundle data = new Bundle();
                data.putString("TAG", getString(R.string.add));
                data.putSerializable(getString(R.string.add), info);
                sendRequest(45, data, replyMessenger);
            }
        });
    }

    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Bundle data = new Bundle();
        data.putString("TAG", getString(R.string.list));
        sendRequest(45, data, replyMessenger);
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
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
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            Bundle result = msg.getData();
            if (!result.getBoolean("REQUEST_STATUS")) {
                showMessage(result.getString(getString(R.string.message)));
            } else if (msg.what == 45) {
                addresses = (ArrayList<CheckoutInfo>) result.getSerializable(getString(R.string.list));
                adapter.clear();
                for (CheckoutInfo info : addresses) {
                    adapter.add(info.getName() + "\n" + info.getAddress() + ", " + info.getCity() + " " + info.getZip()
                            + ", " + info.getCountry());
                }
                form.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
                findViewById(R.id.address_add).setVisibility(addresses.isEmpty() ? View.GONE : View.VISIBLE);
            } else if (msg.what == 31) {
                finishWithValidation(result.getString(getString(R.string.cartValid)),
                        (ArrayList<CartItem>) result.getSerializable(getString(R.string.list)), chosen);
            }
        }
    }
}
