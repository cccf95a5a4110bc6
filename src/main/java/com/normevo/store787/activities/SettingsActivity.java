/*
 * Shows a one-row settings list whose only entry opens About us. It uses the shared simple-list
 * layout and a plain ArrayAdapter, and a tap anywhere in the list starts AboutUsActivity.
 */
package com.normevo.store787.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.normevo.store787.R;

/**
 * Settings: for now a single row that opens About us.
 */
public class SettingsActivity extends HostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        updateTitle(getString(R.string.title_settings));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.add(getString(R.string.settings_about_us));
        ListView listView = (ListView) findViewById(R.id.simple_list);
        listView.setAdapter(adapter);
        // The position is ignored because the list has only one row. A second row would need a
        // check on position here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(SettingsActivity.this, AboutUsActivity.class));
            }
        });
    }
}
