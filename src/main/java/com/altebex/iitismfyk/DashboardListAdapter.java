/*
 * Feeds a list view one row per feature, built from three parallel arrays read at the same index.
 * getCount uses only the names array, so icons and descriptions must be at least as long as names,
 * or getView throws ArrayIndexOutOfBoundsException. getItem returns the name, and getItemId
 * returns the position itself.
 */
package com.altebex.iitismfyk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per feature: index i of the three parallel arrays gives its icon, name and description.
 */
public class DashboardListAdapter extends BaseAdapter {
    private Context context;
    private int[] icons;
    private String[] names;
    private String[] descriptions;

    public DashboardListAdapter(Context context, int[] icons, String[] names, String[] descriptions) {
        this.context = context;
        this.icons = icons;
        this.names = names;
        this.descriptions = descriptions;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused when the list supplies one, and a new row is inflated only when
        // convertView is null; either way all three views are set again below.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.listitem_dashboard, parent, false);
        }
        ((ImageView) row.findViewById(R.id.dashboard_icon)).setImageResource(icons[position]);
        ((TextView) row.findViewById(R.id.dashboard_name)).setText(names[position]);
        ((TextView) row.findViewById(R.id.dashboard_desc)).setText(descriptions[position]);
        return row;
    }
}
