/*
 * Uses the base list row with the download drawable as every row's icon.
 */
package com.altebex.iitismfyk;

import android.content.Context;

import java.util.List;

/**
 * One row per downloadable file.
 */
public class dbListAdapterToDownload extends dbListAdapter {
    public dbListAdapterToDownload(Context context, List<String> names) {
        super(context, names, R.drawable.list_item_download);
    }
}
