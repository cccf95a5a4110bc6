package com.normevo.store787.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.normevo.store787.R;

/**
 * Email and password login, or going on as a guest with an email only when `is_guest_login`.
 * A successful login (request 44 keeps the user in AppPreferences) returns RESULT_OK with the
 * extra `login` == 10.
 */
public class LoginActivity extends HostActivity {

    private EditText emailInput;
    private EditText passwordInput;
    private Messenger replyMessenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        updateTitle(getString(R.string.title_login));
        replyMessenger = new Messenger(new MessageHandler());
        emailInput = (EditText) findViewById(R.id.login_email);
        passwordInput = (EditText) findViewById(R.id.login_password);

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (!appUtility.isValidEmail(email)) {
                    showMessage(getString(R.string.login_invalid_email));
                } else if (TextUtils.isEmpty(password)) {
                    showMessage(getString(R.string.login_empty_password));
                } else {
                    login(email, password, false);
                }
            }
        });

        Button guestButton = (Button) findViewById(R.id.login_guest_button);
        if (getIntent().getBooleanExtra("is_guest_login", false)) {
            guestButton.setVisibility(View.VISIBLE);
        }
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString().trim();
                if (!appUtility.isValidEmail(email)) {
                    showMessage(getString(R.string.login_invalid_email));
                } else {
                    login(email, "", true);
                }
            }
        });
    }

    /**
     * Builds the login request; its reply comes back to onLoginReply through MessageHandler.
     */
    private void login(String email, String password, boolean guest) {
        Bundle data = new Bundle();
        data.putString("email", email);
        data.putString("password", password);
        data.putBoolean("is_guest_login", guest);
        sendRequest(44, data, replyMessenger);
    }

    public void onLoginReply(boolean ok, String message) {
        if (ok) {
            Intent data = new Intent();
            data.putExtra("login", 10);
            setResult(RESULT_OK, data);
            finish();
        } else {
            showMessage(message);
        }
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle result = msg.getData();
            onLoginReply(result.getBoolean("REQUEST_STATUS"), result.getString(getString(R.string.message)));
        }
    }
}
