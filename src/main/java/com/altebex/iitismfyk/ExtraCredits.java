/*
 * Shows the fixed credits layout; the activity keeps no state and handles no input.
 */
package com.altebex.iitismfyk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the credits.
 */
public class ExtraCredits extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_credits);
    }
}
