package com.normevo.store787.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.normevo.store787.R;
import com.normevo.store787.services.ShopifyService;

import java.util.ArrayList;
import java.util.List;

import plobalapps.android.baselib.network.ConnectionDetector;
import plobalapps.android.baselib.utils.AppUtility;
import plobalapps.android.baselib.utils.CartDatabase;

/**
 * Base of every activity: binds ShopifyService and sends it the screens' requests.
 */
public class HostActivity extends AppCompatActivity {

    protected AppUtility appUtility;
    protected ConnectionDetector connectionDetector;
    protected Toolbar toolbar;
    protected ActionBar actionBar;

    private Messenger serviceMessenger;
    private final List<Message> pendingRequests = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            for (Message message : pendingRequests) {
                deliver(message);
            }
            pendingRequests.clear();
            HostActivity.this.onServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtility = AppUtility.getInstance(this);
        connectionDetector = ConnectionDetector.getInstance(this);
        bindService(new Intent(this, ShopifyService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        actionBar = getSupportActionBar();
    }

    /** A screen that comes back to the front shows the cart's count as it is now. */
    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Called once the service is bound.
     */
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }

    public void sendRequest(int what, Bundle data, Messenger replyTo) {
        Message message = Message.obtain(null, what);
        message.setData(data != null ? data : new Bundle());
        message.replyTo = replyTo;
        if (serviceMessenger == null) {
            pendingRequests.add(message);
        } else {
            deliver(message);
        }
    }

    private void deliver(Message message) {
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            showMessage(e.getMessage());
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void updateTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        } else {
            setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /** The cart action shows the cart's count and opens the cart. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem cart = menu.findItem(R.id.action_cart);
        if (cart != null && cart.getActionView() != null) {
            TextView badge = (TextView) cart.getActionView().findViewById(R.id.cart_custom_menu_textView);
            badge.setText(String.valueOf(CartDatabase.getInstance(this).getCartItems().size()));
            cart.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(cart);
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchProductActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_cart) {
            Intent cart = new Intent(this, MainActivityContainer.class);
            cart.putExtra("feature_details", "{\"feature_name\":\"" + getString(R.string.cart) + "\",\"container_id\":\"2\"}");
            startActivity(cart);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
