/*
 * Lists the customer's orders, one row per order. request() names code 47, and fill turns each
 * entry of the reply's orders array into a formatted row. Each row holds the order id, the priced
 * total, the item count and the status.
 */
package com.normevo.store787.activities;

import android.os.Bundle;

import com.normevo.store787.R;
import com.normevo.store787.providers.AppDetailsProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer's orders (request 47), newest first.
 */
public class MyOrdersActivity extends ListRequestActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showList(R.string.title_my_orders, R.string.my_orders_empty);
    }

    @Override
    protected int request() {
        return 47;
    }

    @Override
    protected void fill(JSONObject reply) throws Exception {
        // getJSONArray and the getString and getInt calls below throw if a key is missing, and
        // fill passes that exception on to its caller. An empty array adds no rows.
        JSONArray orders = reply.getJSONArray("orders");
        // formatPrice parses the total and prefixes the currency symbol with two decimals, so
        // "12.5" becomes "$12.50" under the default symbol. A total it cannot parse is shown as it
        // stands.
        AppDetailsProvider prices = AppDetailsProvider.getInstance(getApplicationContext());
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            adapter.add(getString(R.string.order_row, order.getString("order_id"),
                    prices.formatPrice(order.getString("total")), order.getInt("items"), order.getString("status")));
        }
    }
}
