/*
 * Uses the base list row with the contact drawable as every row's icon.
 */
package com.altebex.iitismfyk;

import android.content.Context;

import java.util.List;

/**
 * One row per staff contact.
 */
public class dbListAdapterforStaffContacts extends dbListAdapter {
    public dbListAdapterforStaffContacts(Context context, List<String> names) {
        super(context, names, R.drawable.list_item_contact);
    }
}
