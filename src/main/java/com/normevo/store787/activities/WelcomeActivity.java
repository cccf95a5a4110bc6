/*
 * Starts the app. On creation it stores the default base_url if none is saved yet. Once the host
 * reports the service connection, it sends request 1 with the API key and app id. A successful
 * reply installs the settings and app details, asks for request 41, and opens the main menu with
 * the reply's features. Any failure shows the error text and a retry button that resends request
 * 1.
 */
package com.normevo.store787.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normevo.store787.MainMenuTypeThree;
import com.normevo.store787.R;
import com.normevo.store787.providers.AppDetailsProvider;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;

/**
 * The launcher: points the app at its backend, sends init (request 1), keeps the reply's settings,
 * fetches the analytics settings (41) and opens the main screen with the reply's features.
 */
public class WelcomeActivity extends HostActivity {

    private ProgressBar progressBar;
    private TextView errorText;
    private Button retryButton;
    /**
     * Created with the activity, so the handler is bound to the thread that builds the activity.
     */
    private final Messenger messenger = new Messenger(new InitReplyHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        progressBar = (ProgressBar) findViewById(R.id.welcome_progress);
        errorText = (TextView) findViewById(R.id.welcome_error);
        retryButton = (Button) findViewById(R.id.welcome_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInit();
            }
        });
        // Seeds the base URL only on first run and leaves a saved value alone.
        // AppDetailsProvider.baseUrl reads the same file and key. commit writes synchronously,
        // before any request is sent.
        SharedPreferences preferences = getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(preferences.getString("base_url", ""))) {
            preferences.edit().putString("base_url", getString(R.string.base_url)).commit();
        }
    }

    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Request 1 is sent only on this callback and on each retry tap, never directly from
        // onCreate.
        sendInit();
    }

    private void sendInit() {
        // Puts the screen back into its loading state, which matters on a retry after an error.
        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        Bundle params = new Bundle();
        params.putString("api_key", getString(R.string.api_key));
        params.putString("app_id", getString(R.string.app_id));
        sendRequest(1, params, messenger);
    }

    private void onInitReply(Bundle data) {
        progressBar.setVisibility(View.GONE);
        try {
            if (!data.getBoolean("REQUEST_STATUS")) {
                // Without a RESPONSE the error falls back to preview_fail_msg.
                String response = data.getString("RESPONSE", getString(R.string.preview_fail_msg));
                // a refusal's body is JSON: show its message
                throw new Exception(response.startsWith("{") ? new JSONObject(response).optString("message", response) : response);
            }
            // The settings, app_details and features keys are all required. A missing one throws
            // into the catch, which shows the error and does not navigate.
            JSONObject init = new JSONObject(data.getString("RESPONSE"));
            // Installed before the main menu starts, so that AppDetailsProvider.settings has a
            // settings object to answer from.
            AppConfig.instance = new AppConfig(init.getJSONObject("settings"));
            AppDetailsProvider.getInstance(this).setAppDetails(init.getJSONObject("app_details"));
            // the analytics settings, kept for the tracker (AppUtility)
            sendRequest(41, null, messenger);
            Intent main = new Intent(this, MainMenuTypeThree.class);
            main.putExtra("features", init.getJSONArray("features").toString());
            startActivity(main);
            finish();
        } catch (Exception e) {
            errorText.setText(e.getMessage());
            errorText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("HandlerLeak")
    private class InitReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only the init reply is handled. Other codes, including 41, are dropped.
            if (msg.what == 1) {
                onInitReply(msg.getData());
            }
        }
    }
}
