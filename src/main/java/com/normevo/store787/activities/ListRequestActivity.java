package com.normevo.store787.activities;

import android.annotation.SuppressLint;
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

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * A list of texts filled from one service request's `TAG` JSON, with an empty text that shows
 * the backend's message on a failure.
 */
public abstract class ListRequestActivity extends HostActivity {

    private final Messenger replyMessenger = new Messenger(new MessageHandler());
    protected ArrayAdapter<String> adapter;
    private TextView emptyText;

    protected abstract int request();

    /** Adds the rows of the reply to adapter. */
    protected abstract void fill(JSONObject reply) throws Exception;

    protected void showList(int title, int empty) {
        setContentView(R.layout.activity_simple_list);
        updateTitle(getString(title));
        emptyText = (TextView) findViewById(R.id.simple_list_empty);
        emptyText.setText(empty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.simple_list);
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        sendRequest(request(), null, replyMessenger);
    }

    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle result = msg.getData();
            try {
                if (!result.getBoolean("REQUEST_STATUS")) {
                    emptyText.setText(result.getString(getString(R.string.message)));
                } else {
                    fill(new JSONObject(result.getString("TAG")));
                }
            } catch (Exception e) {
                new ErrorReportTask(getApplicationContext(), e, getString(R.string.app_id), getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }
    }
}
