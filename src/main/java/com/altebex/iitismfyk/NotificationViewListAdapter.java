package com.altebex.iitismfyk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per notification: its title over its message. Both lists are read by the same position.
 */
public class NotificationViewListAdapter extends ArrayAdapter<String> {
    private final List<String> messages;

    public NotificationViewListAdapter(Context context, List<String> titles, List<String> messages) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, titles);
        this.messages = messages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text2)).setText(messages.get(position));
        return row;
    }
}
