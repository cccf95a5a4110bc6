/*
 * Shows the order for confirmation and places it. On creation it lists one row per cart item and
 * sends request 27, whose reply appends the order-detail rows and sets the total. The place-order
 * button records the payment method and sends request 46 with the checkout. Both replies go to one
 * handler, which dispatches on msg.what. A failed reply shows its message and re-enables the
 * button. Success of 46 replaces this screen with the bank-deposit or thank-you screen. Back
 * returns the checkout to the caller.
 */
package com.normevo.store787.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.normevo.store787.R;
import com.normevo.store787.providers.AppDetailsProvider;

import java.util.ArrayList;
import java.util.Locale;

import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.CheckoutInfo;
import plobalapps.android.baselib.models.OrderDetail;
import plobalapps.android.baselib.utils.CartDatabase;

/**
 * The order to confirm: its items, order details and total, and the payment choice. Started by the
 * cart with request code 302 and [add] CheckoutInfo; it returns [add] with the checkout as it
 * stands. Placing the order (request 46) goes on to the bank details or the thank-you screen.
 */
public class OrderConfirmationActivity extends HostActivity {

    /**
     * Wraps MessageHandler, so the replies to both requests 27 and 46 arrive on this activity's
     * handler.
     */
    private Messenger replyMessenger;
    /**
     * Shared by the item rows added in onCreate and the order-detail rows that the request 27
     * reply appends after them.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Never null after onCreate. It falls back from the intent extra to the pending checkout and
     * then to an empty CheckoutInfo.
     */
    private CheckoutInfo checkoutInfo;
    private TextView totalText;
    private RadioGroup paymentGroup;
    private Button placeOrderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation);
        updateTitle(getString(R.string.title_order_confirmation));
        replyMessenger = new Messenger(new MessageHandler());
        checkoutInfo = (CheckoutInfo) getIntent().getSerializableExtra(getString(R.string.add));
        // Reached through a second validation the cart has no checkout: the address screen keeps it.
        if (checkoutInfo == null) {
            checkoutInfo = CartDatabase.getPendingCheckout();
        }
        if (checkoutInfo == null) {
            checkoutInfo = new CheckoutInfo();
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (CartItem item : CartDatabase.getInstance(this).getCartItems()) {
            // The unit price of the chosen variant. getVariantIndex must lie within the product's
            // variant list.
            float price = item.getProduct().getVariants().get(item.getVariantIndex()).getPrice();
            // The row shows the line total: a unit price of 4.5 and a quantity of 3 give 13.5,
            // which price() renders as "$13.50" under the default symbol.
            adapter.add(getString(R.string.order_item_line, item.getProduct().getTitle(), item.getQuantity(),
                    price(price * item.getQuantity())));
        }
        ((ListView) findViewById(R.id.order_confirmation_list)).setAdapter(adapter);
        totalText = (TextView) findViewById(R.id.order_confirmation_total);
        paymentGroup = (RadioGroup) findViewById(R.id.order_confirmation_payment);
        placeOrderButton = (Button) findViewById(R.id.order_confirmation_place_order);
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any checked id other than the bank-deposit button maps to cash_on_delivery. That
                // includes no choice at all, for which the RadioGroup reports -1.
                checkoutInfo.setPaymentMethod(paymentGroup.getCheckedRadioButtonId() == R.id.order_confirmation_bank_deposit
                        ? "bank_deposit" : "cash_on_delivery");
                // The button stays disabled while request 46 is pending, so a second tap cannot
                // place the order twice. Only a failed reply enables it again.
                placeOrderButton.setEnabled(false);
                Bundle data = new Bundle();
                data.putSerializable(getString(R.string.add), checkoutInfo);
                sendRequest(46, data, replyMessenger);
            }
        });
        // Request 27 with TAG set to the list key. Its reply must carry the OrderDetail list under
        // that same key.
        Bundle data = new Bundle();
        data.putString("TAG", getString(R.string.list));
        sendRequest(27, data, replyMessenger);
    }

    @Override
    public void onBackPressed() {
        // The checkout is returned with RESULT_OK on every back press, whether or not anything
        // changed. setResult must come before super.onBackPressed, which finishes the activity.
        Intent data = new Intent();
        data.putExtra(getString(R.string.add), checkoutInfo);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    private String price(float value) {
        // Formatting with Locale.US always yields a dot as the decimal separator, which the
        // Double.parseDouble inside formatPrice accepts. A comma-decimal default locale would give
        // text that formatPrice returns unformatted.
        return AppDetailsProvider.getInstance(this).formatPrice(String.format(Locale.US, "%.2f", value));
    }

    /**
     * The bank-deposit payment: its details come with the place-order reply.
     */
    private void openBankDeposit(String bankDepositDetail, float paymentAmount, String orderId) {
        Intent intent = new Intent(this, BankDepositActivity.class);
        intent.putExtra("bank_deposit_detail", bankDepositDetail);
        intent.putExtra("payment_amount", paymentAmount);
        intent.putExtra("orderId", orderId);
        startActivity(intent);
        // finish drops the confirmation screen, so back from the bank details cannot lead to
        // placing the order again.
        finish();
    }

    private void openThankYou(float paymentAmount, String orderId) {
        Intent intent = new Intent(this, ThankYouActivity.class);
        intent.putExtra("payment_amount", paymentAmount);
        intent.putExtra("orderId", orderId);
        startActivity(intent);
        // finish here has the same effect for the thank-you screen.
        finish();
    }

    /**
     * A failure of either request shows the reply's message. Re-enabling the button is harmless
     * after a failed 27.
     */
    private class MessageHandler extends Handler {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            Bundle result = msg.getData();
            if (!result.getBoolean("REQUEST_STATUS")) {
                showMessage(result.getString(getString(R.string.message)));
                placeOrderButton.setEnabled(true);
            } else if (msg.what == 27) {
                // The total comes from the order details alone, not from the item rows. An
                // addition of 20 and a non-addition of 5 give 15.
                float total = 0;
                // An unchecked cast: the reply must hold an ArrayList of OrderDetail under the
                // list key.
                for (OrderDetail detail : (ArrayList<OrderDetail>) result.getSerializable(getString(R.string.list))) {
                    adapter.add(detail.getName() + ": " + price(detail.getValue()));
                    total += detail.isAddition() ? detail.getValue() : -detail.getValue();
                }
                totalText.setText(getString(R.string.order_total, price(total)));
            } else if (msg.what == 46) {
                String orderId = result.getString("orderId");
                // getFloat gives 0 when the key is absent.
                float paymentAmount = result.getFloat("payment_amount");
                // The presence of bank_deposit_detail alone decides which screen follows.
                if (result.containsKey("bank_deposit_detail")) {
                    openBankDeposit(result.getString("bank_deposit_detail"), paymentAmount, orderId);
                } else {
                    openThankYou(paymentAmount, orderId);
                }
            }
        }
    }
}
