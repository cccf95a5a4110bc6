package com.normevo.store787.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.normevo.store787.R;
import com.normevo.store787.fragments.BrandFilterFragment;
import com.normevo.store787.fragments.ColorFilterFragment;
import com.normevo.store787.fragments.DiscountFilterFragment;
import com.normevo.store787.fragments.SizeFilterFragment;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Filter;

/**
 * Hosts the brand, colour, size and discount filter lists. Apply returns the filter list it was
 * given; clear returns an empty one.
 */
public class FilterActivity2 extends AppCompatActivity {

    private ArrayList<Filter> filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter2);
        filters = (ArrayList<Filter>) getIntent().getSerializableExtra(getString(R.string.list));

        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.filter_brand_button) {
                    showFilter(new BrandFilterFragment());
                } else if (v.getId() == R.id.filter_color_button) {
                    showFilter(new ColorFilterFragment());
                } else if (v.getId() == R.id.filter_size_button) {
                    showFilter(new SizeFilterFragment());
                } else {
                    showFilter(new DiscountFilterFragment());
                }
            }
        };
        findViewById(R.id.filter_brand_button).setOnClickListener(tabListener);
        findViewById(R.id.filter_color_button).setOnClickListener(tabListener);
        findViewById(R.id.filter_size_button).setOnClickListener(tabListener);
        findViewById(R.id.filter_discount_button).setOnClickListener(tabListener);

        findViewById(R.id.filter_apply_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(filters);
            }
        });
        findViewById(R.id.filter_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(new ArrayList<Filter>());
            }
        });

        if (savedInstanceState == null) {
            showFilter(new BrandFilterFragment());
        }
    }

    private void showFilter(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.filter_container, fragment).commit();
    }

    private void finishWith(ArrayList<Filter> result) {
        Intent data = new Intent();
        data.putExtra(getString(R.string.list), result);
        setResult(RESULT_OK, data);
        finish();
    }
}
