/*
 * Shows a splash layout and then routes returning users to the dashboard after a delay. First-time
 * users go straight to the subscription screen, based on PrefManager's first-launch flag.
 */
package com.altebex.iitismfyk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class SplashScreenManager extends AppCompatActivity {
    PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


       setContentView(R.layout.layout_splashscreen);
            prefManager = new PrefManager(this);

            // Returning users see the splash for 3000 ms before the dashboard. First launches open
            // Section_SubsribtionManager at once and close this screen.
            if (!prefManager.isFirstTimeLaunch()) {

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intentHome = new Intent(SplashScreenManager.this, DashboardTabbed.class);
                            // Finishing before starting the next screen removes the splash from
                            // the back stack, so Back from the dashboard does not return here.
                            SplashScreenManager.this.finish();
                            SplashScreenManager.this.startActivity(intentHome);
                        }
                    }, 3000);
            }
            else{
                Intent intentHome = new Intent(this, Section_SubsribtionManager.class);
                startActivity(intentHome);
                // Closed for the same reason, so Back from the subscription screen does not show
                // the splash.
                finish();
            }






    }


}
