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

/**
 * The customer's cashback.
 */
public class CashbackActivity extends HostActivity {

    private Messenger replyMessenger;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        updateTitle(getString(R.string.title_cashback));
        replyMessenger = new Messenger(new MessageHandler());
        TextView emptyText = (TextView) findViewById(R.id.simple_list_empty);
        emptyText.setText(R.string.cashback_empty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.simple_list);
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
    }

    /**
     * Sends nothing yet: the service has no request for this list so far.
     */
    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Replies to this screen's request fill the adapter here.
        }
    }
}
