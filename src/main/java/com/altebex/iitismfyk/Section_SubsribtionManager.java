/*
 * Acts as the launch router and the first-run section picker. onCreate checks PrefManager. On a
 * first launch with Config.chk_introComplete at 0 it starts WelcomeActivity. On any later launch
 * it starts SplashScreenManager. Only a first launch with the intro flag set leaves the spinner
 * screen in view. A valid pick replaces the device's section topic subscription and also joins the
 * topic in Config.subsforAll, then opens LoginActivity.
 */
package com.altebex.iitismfyk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

public class Section_SubsribtionManager extends AppCompatActivity {

    //variables defined for spinner
    Spinner sec_spinner;
    private PrefManager prefManager;

    public static String title_loaded;
    public static String message_loaded;
    public static Bitmap img_loaded;
    public static String url_loaded;
    public static String imgurl_loaded;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_selection);

        //Checking if first time launch

        prefManager = new PrefManager(this);

        // finish() only marks the activity to close. The rest of onCreate still runs, so the
        // spinner and button are set up on every path.
        if (prefManager.isFirstTimeLaunch() && Config.chk_introComplete ==0) {
            startActivity(new Intent(Section_SubsribtionManager.this, WelcomeActivity.class));
            finish();
        }
        else if (!prefManager.isFirstTimeLaunch()) {
            // Any launch after the first goes here, whatever the value of chk_introComplete.
            startActivity(new Intent(Section_SubsribtionManager.this, SplashScreenManager.class));
            finish();
        }

        sec_spinner =(Spinner) findViewById(R.id.sec_spinner);
        ArrayAdapter<CharSequence> secadapter = ArrayAdapter.createFromResource(this,R.array.seclist,android.R.layout.simple_spinner_item );
        secadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sec_spinner.setAdapter(secadapter);


        Button secButton = (Button) findViewById(R.id.sec_bttn);
        secButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               // Config.sec is assigned only here in this class, so it keeps whatever value it had
               // before until the button is pressed.
               Config.sec= String.valueOf(sec_spinner.getSelectedItem());

                View mainLayout = findViewById(android.R.id.content);


                // Same exact-text check against the placeholder entry.
                if(!Config.sec.equals("Not Specified")) {
                    // Topics "A" to "H" are all dropped first, so only the newly chosen section
                    // remains subscribed.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("A");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("B");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("C");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("D");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("E");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("F");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("G");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("H");

                    FirebaseMessaging.getInstance().subscribeToTopic(Config.sec);
                    // Config.subsforAll is not in the list above, so this shared subscription is
                    // never removed when the section changes.
                    FirebaseMessaging.getInstance().subscribeToTopic(Config.subsforAll);

                    Toast.makeText(Section_SubsribtionManager.this, "You Have selected Section : "+ Config.sec, Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(Section_SubsribtionManager.this, LoginActivity.class);
                    startActivity(i);
                    System.out.println(">>>>>Subscribed to sec:"+ Config.sec);


                }
                else
                {
                    Snackbar.make(mainLayout, "Please Select an option.",
                            Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    System.out.println(">>>>>Optin not selected Default sec:"+ Config.sec);
                }

            }
        });


    }



    /**
     * A non-static inner class, so it holds a reference to the enclosing activity and can use it
     * as the Toast context.
     */
    public  class SpinnerAcivity extends Activity implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
             adapterView.getItemAtPosition(i);
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Section_SubsribtionManager.this, not this inner instance, supplies the Context for
            // the Toast.
            Toast.makeText(Section_SubsribtionManager.this, "No Section Selected", Toast.LENGTH_SHORT).show();
        }
    }

}
