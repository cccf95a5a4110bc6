package com.normevo.store787.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
 * Hosts the brand, colour, size and discount filter lists, one shown at a time. Each list gets its
 * filter's values and selected values as arguments. Apply returns the filter list with each
 * filter's selected values taken from the labels ticked in its list; clear returns the filters
 * with nothing selected.
 */
public class FilterActivity2 extends AppCompatActivity {

    /** Argument keys of the filter lists: the filter's values and its selected values. */
    public static final String VALUES = "values", SELECTED = "selected";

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
            for (int i = 0; i < pages.length; i++) {
                Filter filter = find(FILTER_NAMES[i]);
                Bundle arguments = new Bundle();
                if (filter == null) {
                    // A filter that the category lacks gets no values, so its tab has none to tick.
                    arguments.putStringArrayList(VALUES, new ArrayList<String>());
                } else {
                    if (filter.getValues() != null && !filter.getValues().isEmpty()) {
                        arguments.putStringArrayList(VALUES, filter.getValues());
                    }
                    arguments.putStringArrayList(SELECTED, filter.getSelectedValues());
                }
                pages[i].setArguments(arguments);
            }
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
                // The values stay, so the lists show the category's values when opened again.
                for (Filter filter : filters) {
                    filter.setSelectedValues(new ArrayList<String>());
                }
                finishWith(filters);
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
     * The labels ticked in the list (each list keeps them, whether its rows are on screen or not)
     * become the selected values of the filter with this name.
     */
    private void readChoices(Fragment page, String name) {
        ArrayList<String> selected;
        if (page instanceof BrandFilterFragment) {
            selected = ((BrandFilterFragment) page).getTickedLabels();
        } else if (page instanceof ColorFilterFragment) {
            selected = ((ColorFilterFragment) page).getTickedLabels();
        } else if (page instanceof SizeFilterFragment) {
            selected = ((SizeFilterFragment) page).getTickedLabels();
        } else {
            selected = ((DiscountFilterFragment) page).getTickedLabels();
        }
        Filter filter = find(name);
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

    private Filter find(String name) {
        Filter filter = null;
        for (Filter each : filters) {
            if (name.equalsIgnoreCase(each.getName())) {
                filter = each;
            }
        }
        return filter;
    }

    private void finishWith(ArrayList<Filter> result) {
        Intent data = new Intent();
        data.putExtra(getString(R.string.list), result);
        setResult(RESULT_OK, data);
        finish();
    }
}
