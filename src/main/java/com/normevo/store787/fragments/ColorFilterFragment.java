package com.normevo.store787.fragments;

import android.content.Context;
import android.graphics.Color;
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
 * Color filter list with a checkbox and a color swatch per row. Labels are fixed here in the form
 * "name (count)".
 * FilterActivity2 may give the category's values instead; its selected values start ticked.
 */
public class ColorFilterFragment extends android.support.v4.app.Fragment {

    Context context = null;
    private ArrayList<String> colorNames = null;
    ColorAdapter adapter = null;
    /** The ticked labels, kept here as the list recycles its rows. */
    private final ArrayList<String> ticked = new ArrayList<String>();
    int[] colors = new int[]{0xFFFFFF66, 0xFFFF9900,0xFFFF0000, 0xFFA9A9A9,0xFF00FF00,0xFF0000FF,0xFF800080};
    /** The fixed labels, in the order of colors. */
    private ArrayList<String> colorTableNames = null;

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

        colorNames = new ArrayList<String>();
        colorNames.add("Yellow (1)");
        colorNames.add("Orange (8)");
        colorNames.add("Red (58)");
        colorNames.add("Charcoal (16)");
        colorNames.add("Green (12)");
        colorNames.add("Blue (182)");
        colorNames.add("Purple (36)");
        colorTableNames = colorNames;

        // The category's values, when FilterActivity2 gives them, are shown instead.
        if (getArguments() != null && getArguments().containsKey(FilterActivity2.VALUES)) {
            colorNames = getArguments().getStringArrayList(FilterActivity2.VALUES);
        }

        // The constructor reads colorNames directly, so the list must be filled first.
        adapter = new ColorAdapter(getActivity());
        ListView listView = (ListView) rootView.findViewById(R.id.listView_filter);

        listView.setAdapter(adapter);

        return rootView;
    }

    /** The labels ticked in this list, for FilterActivity2's Apply. */
    public ArrayList<String> getTickedLabels() {
        return new ArrayList<String>(ticked);
    }

    private class ColorAdapter extends ArrayAdapter<String> {

        public ColorAdapter(Context context) {
            super(context, R.layout.filter_list_row, colorNames);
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
                holder.colorSwatch = convertView.findViewById(R.id.view_color);

                convertView.setTag(holder);

                // filter_list_row is shared with the other filter lists; only this one makes the
                // swatch visible, once per new row.
                holder.colorSwatch.setVisibility(View.VISIBLE);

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
           String labelString = colorNames.get(position);
            holder.label.setText(labelString);

            // Must be reset on every bind, since the listener reads it.
            holder.checkBox.setTag(labelString);
            // Set on every bind too, from the ticked labels, so a recycled row shows its own tick.
            holder.checkBox.setChecked(ticked.contains(labelString));
            // The swatch takes the colour of the fixed label with the row's colour name.
            holder.colorSwatch.setBackgroundColor(Color.TRANSPARENT);
            String colourName = labelString.split(" \\(")[0];
            for (int i = 0; i < colors.length; i++) {
                if (colorTableNames.get(i).split(" \\(")[0].equalsIgnoreCase(colourName)) {
                    holder.colorSwatch.setBackgroundColor(colors[i]);
                }
            }

            return convertView;
        }

        private class ViewHolder {

            TextView label;
            CheckBox checkBox;
            View colorSwatch;
        }
    }
}
