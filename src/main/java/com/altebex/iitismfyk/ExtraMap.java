/*
 * Opens a fixed map URL with set coordinates and zoom in whatever app handles VIEW intents, then
 * closes without showing a layout of its own.
 */
package com.altebex.iitismfyk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * This only redirects the user to the campus map by opening it in an external app
 */

public class ExtraMap extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Toast.makeText(this,"Select an app to open Map",Toast.LENGTH_SHORT).show();

        String url_mis= "https://www.google.co.in/maps/@23.8142145,86.4413758,18.75z?hl=en";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_mis));
        // Without this check, startActivity would throw ActivityNotFoundException when nothing can
        // open the URL.
        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(browserIntent);
        }
        // Called unconditionally, so the activity closes whether or not an app opened.
        finish();
                                                }
}
