/*
 * Confirms a placed order. It shows the formatted amount and the order id from the intent. When a
 * url extra is present, it shows the URL, takes the order id from its order_id query parameter if
 * there is one, and empties the saved cart. The continue button returns to the existing main menu
 * and closes this screen.
 */
package com.normevo.store787.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.normevo.store787.MainMenuTypeThree;
import com.normevo.store787.R;
import com.normevo.store787.providers.AppDetailsProvider;

import java.util.ArrayList;

import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.utils.CartDatabase;

/**
 * Shown once an order is placed: the amount, the order id and, from a web checkout, its page
 * (reached from the checkout, it empties the cart).
 */
public class ThankYouActivity extends HostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_you);
        updateTitle(getString(R.string.title_thank_you));

        // The amount defaults to 0 when the extra is absent.
        float paymentAmount = getIntent().getFloatExtra("payment_amount", 0f);
        String orderId = getIntent().getStringExtra("orderId");
        String url = getIntent().getStringExtra("url");

        TextView amountText = (TextView) findViewById(R.id.thank_you_amount);
        // paymentAmount + "" gives text such as "25.0", which formatPrice turns into "$25.00"
        // under the default symbol.
        amountText.setText(getString(R.string.thank_you_amount, AppDetailsProvider.getInstance(this).formatPrice(paymentAmount + "")));
        TextView orderIdText = (TextView) findViewById(R.id.thank_you_order_id);
        orderIdText.setText(getString(R.string.thank_you_order_id, orderId));
        TextView urlText = (TextView) findViewById(R.id.thank_you_url);
        // OrderConfirmationActivity opens this screen without a url extra, so only a caller that
        // passes a URL reaches the cart clearing below.
        if (!TextUtils.isEmpty(url)) {
            // The web checkout's thank-you URL holds the order id.
            if (Uri.parse(url).getQueryParameter("order_id") != null) {
                // The query parameter overrides the intent's order id, so a URL ending in
                // ?order_id=1001 shows 1001.
                orderIdText.setText(getString(R.string.thank_you_order_id, Uri.parse(url).getQueryParameter("order_id")));
            }
            urlText.setText(url);
            urlText.setVisibility(View.VISIBLE);
            // the order is placed: the cart is empty, as after the native path
            CartDatabase.getInstance(this).saveCartItems(new ArrayList<CartItem>());
        }

        Button shopButton = (Button) findViewById(R.id.thank_you_continue_button);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ThankYouActivity.this, MainMenuTypeThree.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing main menu instance and drops
                // the screens above it, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
