package com.normevo.store787.activities;

import android.os.Bundle;

import com.normevo.store787.R;
import com.normevo.store787.providers.AppDetailsProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer's cashback on each order and its balance (request 48).
 */
public class CashbackActivity extends ListRequestActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showList(R.string.title_cashback, R.string.cashback_empty);
    }

    @Override
    protected int request() {
        return 48;
    }

    @Override
    protected void fill(JSONObject cashback) throws Exception {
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
}
