/*
 * Shows each string of the list in the listitem_db layout's db_name text view and puts one
 * drawable, fixed at construction, into db_icon on every row. Subclasses choose their drawable
 * through the protected constructor, and the public constructor uses the folder icon.
 */
package com.altebex.iitismfyk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * One row per name, with an icon. The lists' subclasses differ only by that icon.
 */
public class dbListAdapter extends ArrayAdapter<String> {
    private final int icon;

    public dbListAdapter(Context context, List<String> names) {
        this(context, names, R.drawable.list_item_folder);
    }

    protected dbListAdapter(Context context, List<String> names, int icon) {
        super(context, R.layout.listitem_db, R.id.db_name, names);
        this.icon = icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((ImageView) row.findViewById(R.id.db_icon)).setImageResource(icon);
        return row;
    }
}
