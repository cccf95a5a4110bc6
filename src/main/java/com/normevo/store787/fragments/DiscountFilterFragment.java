package com.normevo.store787.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.normevo.store787.activities.FilterActivity2;
import com.normevo.store787.R;

import java.util.ArrayList;

/**
 * Discount filter list with a checkbox per row. Labels are fixed here in the form "percent off
 * (count)".
 * FilterActivity2 may give the category's values instead; its selected values start ticked.
 */
public class DiscountFilterFragment extends android.support.v4.app.Fragment {

    Context context = null;
    private ArrayList<String> discountLabels = null;
    DiscountAdapter adapter = null;
    /** The ticked labels, kept here as the list recycles its rows. */
    private final ArrayList<String> ticked = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter's selected values, when FilterActivity2 gives them, start ticked.
        if (getArguments() != null && getArguments().containsKey(FilterActivity2.SELECTED)) {
            ticked.addAll(getArguments().getStringArrayList(FilterActivity2.SELECTED));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_filter, container, false);

        context = getActivity();

        discountLabels = new ArrayList<String>();
        discountLabels.add("25% off (10)");
        discountLabels.add("40% off (8)");
        discountLabels.add("50% off (58)");
        discountLabels.add("75% off (16)");

        // The category's values, when FilterActivity2 gives them, are shown instead.
        if (getArguments() != null && getArguments().containsKey(FilterActivity2.VALUES)) {
            discountLabels = getArguments().getStringArrayList(FilterActivity2.VALUES);
        }

        // The constructor reads discountLabels directly, so the list must be filled first.
        adapter = new DiscountAdapter(getActivity());
        ListView listView = (ListView) rootView.findViewById(R.id.listView_filter);

        listView.setAdapter(adapter);

        return rootView;
    }

    /** The labels ticked in this list, for FilterActivity2's Apply. */
    public ArrayList<String> getTickedLabels() {
        return new ArrayList<String>(ticked);
    }

    private class DiscountAdapter extends ArrayAdapter<String> {

        public DiscountAdapter(Context context) {
            super(context, R.layout.filter_list_row, discountLabels);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Rows are recycled. The holder keeps the lookups, so they and the listener setup run
            // once per new row view.
            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.filter_list_row, null);

                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.textView_filter);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_filter);

                convertView.setTag(holder);

                // Reads the tag at click time, so a recycled row reports its current label.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    Toast.makeText(context,v.getTag().toString()+" selected",Toast.LENGTH_LONG).show();
                    ticked.remove(v.getTag().toString());
                    if (((CheckBox) v).isChecked()) {
                        ticked.add(v.getTag().toString());
                    }
                    }
                });
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            String labelString = discountLabels.get(position);
            holder.label.setText(labelString);

            // Must be reset on every bind, since the listener reads it.
            holder.checkBox.setTag(labelString);
            // Set on every bind too, from the ticked labels, so a recycled row shows its own tick.
            holder.checkBox.setChecked(ticked.contains(labelString));

            return convertView;
        }

        private class ViewHolder {

            TextView label;
            CheckBox checkBox;
        }
    }
}
