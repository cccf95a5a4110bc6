package com.normevo.store787.activities;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.normevo.store787.R;
import com.normevo.store787.providers.AppDetailsProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * The customer's cashback on each order and its balance (request 48).
 */
public class CashbackActivity extends HostActivity {

    private Messenger replyMessenger;
    private ArrayAdapter<String> adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        updateTitle(getString(R.string.title_cashback));
        replyMessenger = new Messenger(new MessageHandler());
        emptyText = (TextView) findViewById(R.id.simple_list_empty);
        emptyText.setText(R.string.cashback_empty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.simple_list);
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        sendRequest(48, null, replyMessenger);
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle result = msg.getData();
            try {
                if (!result.getBoolean("REQUEST_STATUS")) {
                    emptyText.setText(result.getString(getString(R.string.message)));
                } else {
                    JSONObject cashback = new JSONObject(result.getString("TAG"));
                    JSONArray entries = cashback.getJSONArray("entries");
                    AppDetailsProvider prices = AppDetailsProvider.getInstance(getApplicationContext());
                    if (entries.length() > 0) {
                        adapter.add(getString(R.string.cashback_balance, prices.formatPrice(cashback.getString("balance")),
                                cashback.getInt("percent")));
                    }
                    for (int i = 0; i < entries.length(); i++) {
                        adapter.add(getString(R.string.cashback_row, entries.getJSONObject(i).getString("order_id"),
                                prices.formatPrice(entries.getJSONObject(i).getString("amount"))));
                    }
                }
            } catch (Exception e) {
                new ErrorReportTask(getApplicationContext(), e, getString(R.string.app_id), getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }
    }
}
