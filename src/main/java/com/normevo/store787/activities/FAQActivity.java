package com.normevo.store787.activities;

import android.os.Bundle;

import com.normevo.store787.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Frequently asked questions and their answers (request 49).
 */
public class FAQActivity extends ListRequestActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showList(R.string.title_faq, R.string.faq_empty);
    }

    @Override
    protected int request() {
        return 49;
    }

    @Override
    protected void fill(JSONObject reply) throws Exception {
        JSONArray faq = reply.getJSONArray("faq");
        for (int i = 0; i < faq.length(); i++) {
            adapter.add(faq.getJSONObject(i).getString("question") + "\n" + faq.getJSONObject(i).getString("answer"));
        }
    }
}
