/*
 * Supplies an ExpandableListView with a two-level category menu: each top-level Category is a
 * group, and its sub-categories are that group's children. A group row gets an arrow, rotated to
 * match whether the group is expanded, only when the category has children. Child rows reuse the
 * recycled view. Every title is rendered as HTML, and ids are simply positions.
 */
package com.normevo.store787.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normevo.store787.R;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Category;

public class ExpandableMenuAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private ArrayList<Category> groups;

    //Constructor For initialization
    public ExpandableMenuAdapter(Context context,
                                 ArrayList<Category> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        // A null list counts as zero groups.
        return (groups != null) ? groups.size() : 0;
    }

    @Override
    public int getChildrenCount(int i) {
        // A null or empty sub-category list counts as zero children.
        ArrayList<Category> childList = groups.get(i).getSubCategories();
        return (childList != null && childList.size() > 0) ? childList.size() : 0;
    }

    @Override
    public Object getGroup(int i) {
        return groups.get(i);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Reads the sub-category list without a null check. The list only asks for children up to
        // getChildrenCount, which is 0 when that list is null.
        return groups.get(groupPosition).getSubCategories().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are positions, so an id stays with the same item only while the groups list is
     * unchanged.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View view, ViewGroup parent) {
        Category group = (Category) getGroup(groupPosition);

        String headerTitle = group.getTitle();
        LayoutInflater infalInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The recycled view is ignored and a fresh row is inflated, so a row without children
        // never shows an arrow left over from another group.
        view = infalInflater.inflate(R.layout.list_group, null);
        ArrayList<Category> childList = group.getSubCategories();
        if (childList != null && childList.size() > 0) {
            ImageView arrow = (ImageView) view.findViewById(R.id.list_group_imageView);
            // The arrow is decoded and rotated on every call: 90 degrees when collapsed and 270
            // when expanded, so the two states point opposite ways.
            Bitmap original = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);
            Matrix matrix = new Matrix();
            if (isExpanded) {
                matrix.postRotate(270);
            } else {
                matrix.postRotate(90);
            }
            // The matrix is applied to the whole source image, with filtering on.
            Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

            arrow.setImageBitmap(rotatedBitmap);
        }
        TextView lblListHeader = (TextView) view
                .findViewById(R.id.txtListHeader);

        lblListHeader.setText(Html.fromHtml(headerTitle));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Category child = (Category) getChild(
                groupPosition, childPosition);
        String childText = child.getTitle();
        LayoutInflater infalInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused when one is given; all children share one layout, so only the
        // text needs setting.
        if (convertView == null) {
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.txtListItem);

        txtListChild.setText(Html.fromHtml(childText));


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }
}
