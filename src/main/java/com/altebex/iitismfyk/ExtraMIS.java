/*
 * Opens the MIS web address in whichever app handles a VIEW intent, then closes at once without
 * setting any layout.
 */
package com.altebex.iitismfyk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * This only redirects the user to MIS by opening it in an external Browser
 */

public class ExtraMIS extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Toast.makeText(this,"Select an app to open MIS",Toast.LENGTH_SHORT).show();

        String url_mis= "http://mis.iitism.ac.in";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_mis));
        // Skips startActivity when no app can handle the URL.
        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(browserIntent);
        }
        // Finishes in both cases, so the user returns to the previous screen.
        finish();
                                                }
}
