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

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Frequently asked questions and their answers (request 49).
 */
public class FAQActivity extends HostActivity {

    private Messenger replyMessenger;
    private ArrayAdapter<String> adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        updateTitle(getString(R.string.title_faq));
        replyMessenger = new Messenger(new MessageHandler());
        emptyText = (TextView) findViewById(R.id.simple_list_empty);
        emptyText.setText(R.string.faq_empty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.simple_list);
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        sendRequest(49, null, replyMessenger);
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle result = msg.getData();
            try {
                if (!result.getBoolean("REQUEST_STATUS")) {
                    emptyText.setText(result.getString(getString(R.string.message)));
                } else {
                    JSONArray faq = new JSONObject(result.getString("TAG")).getJSONArray("faq");
                    for (int i = 0; i < faq.length(); i++) {
                        adapter.add(faq.getJSONObject(i).getString("question") + "\n" + faq.getJSONObject(i).getString("answer"));
                    }
                }
            } catch (Exception e) {
                new ErrorReportTask(getApplicationContext(), e, getString(R.string.app_id), getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }
    }
}
