package com.altebex.iitismfyk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shown on a first launch. Its button marks the intro as done and leads to the section pick.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Button b = (Button) findViewById(R.id.welcome_bttn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.chk_introComplete = 1;
                startActivity(new Intent(WelcomeActivity.this, Section_SubsribtionManager.class));
                finish();
            }
        });
    }
}
