/*
 * Shows a fixed about-us layout, records a screen view through the inherited appUtility on every
 * resume, and puts the main menu in the action bar; the service-connected callback is empty, so
 * this screen never sends a request.
 */
package com.normevo.store787.activities;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;

import com.normevo.store787.R;

public class AboutUsActivity extends HostActivity {


    @Override
    protected void onResume() {
        super.onResume();
        appUtility.trackScreen(getString(R.string.about_us_screen));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

    }

    @Override
    protected void onServiceConnected(ComponentName componentName, IBinder iBinder) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

}
