package com.normevo.store787.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.normevo.store787.R;
import com.normevo.store787.fragments.BrandFilterFragment;
import com.normevo.store787.fragments.ColorFilterFragment;
import com.normevo.store787.fragments.DiscountFilterFragment;
import com.normevo.store787.fragments.SizeFilterFragment;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Filter;

/**
 * Hosts the brand, colour, size and discount filter lists, one shown at a time. Apply returns the
 * filter list with each filter's selected values taken from the rows checked in its list; clear
 * returns an empty list.
 */
public class FilterActivity2 extends AppCompatActivity {

    private static final String[] FILTER_NAMES = {"brand", "colour", "size", "discount"};
    private static final int[] TAB_IDS = {R.id.filter_brand_button, R.id.filter_color_button,
            R.id.filter_size_button, R.id.filter_discount_button};

    private final Fragment[] pages = new Fragment[4];
    private ArrayList<Filter> filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter2);
        filters = (ArrayList<Filter>) getIntent().getSerializableExtra(getString(R.string.list));

        FragmentManager manager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            pages[0] = new BrandFilterFragment();
            pages[1] = new ColorFilterFragment();
            pages[2] = new SizeFilterFragment();
            pages[3] = new DiscountFilterFragment();
            // All four stay added, so each keeps its checked rows while another is shown.
            FragmentTransaction transaction = manager.beginTransaction();
            for (int i = 0; i < pages.length; i++) {
                transaction.add(R.id.filter_container, pages[i], FILTER_NAMES[i]);
                if (i > 0) {
                    transaction.hide(pages[i]);
                }
            }
            transaction.commit();
        } else {
            for (int i = 0; i < pages.length; i++) {
                pages[i] = manager.findFragmentByTag(FILTER_NAMES[i]);
            }
        }

        for (int i = 0; i < TAB_IDS.length; i++) {
            final int page = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(page);
                }
            });
        }

        findViewById(R.id.filter_apply_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < pages.length; i++) {
                    readChoices(pages[i], FILTER_NAMES[i]);
                }
                finishWith(filters);
            }
        });
        findViewById(R.id.filter_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(new ArrayList<Filter>());
            }
        });
    }

    private void showPage(int page) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            if (i == page) {
                transaction.show(pages[i]);
            } else {
                transaction.hide(pages[i]);
            }
        }
        transaction.commit();
    }

    /**
     * The rows tag their checkbox with the label they show, e.g. "Aspen (11)"; the checked labels
     * become the selected values of the filter with this name.
     */
    private void readChoices(Fragment page, String name) {
        ListView list = (ListView) page.getView().findViewById(R.id.listView_filter);
        ArrayList<String> selected = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) list.getChildAt(i).findViewById(R.id.checkBox_filter);
            if (checkBox.isChecked()) {
                selected.add(checkBox.getTag().toString());
            }
        }
        Filter filter = null;
        for (Filter each : filters) {
            if (name.equalsIgnoreCase(each.getName())) {
                filter = each;
            }
        }
        if (filter == null) {
            if (selected.isEmpty()) {
                return;
            }
            filter = new Filter();
            filter.setName(name);
            filters.add(filter);
        }
        filter.setSelectedValues(selected);
    }

    private void finishWith(ArrayList<Filter> result) {
        Intent data = new Intent();
        data.putExtra(getString(R.string.list), result);
        setResult(RESULT_OK, data);
        finish();
    }
}
