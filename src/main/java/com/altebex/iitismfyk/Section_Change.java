/*
 * Lets the user pick a section from a spinner filled from the seclist string-array resource, and
 * keeps the pick in the shared static Config.sec. On a button press, a pick other than "Not
 * Specified" moves the device's Firebase Cloud Messaging subscription: it leaves topics "A"
 * through "H", joins the topic named by the pick, and opens LoginActivity. Otherwise a Snackbar
 * asks the user to choose.
 */
package com.altebex.iitismfyk;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

public class Section_Change extends AppCompatActivity {
    //variables declared and defined for spinner
    private PrefManager prefManager;
    Spinner sec_spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_selection);


        //code added for spinner
        sec_spinner =(Spinner) findViewById(R.id.sec_spinner);
        ArrayAdapter<CharSequence> secadapter = ArrayAdapter.createFromResource(this,R.array.seclist,android.R.layout.simple_spinner_item );
        secadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sec_spinner.setAdapter(secadapter);
        // Right after setAdapter the spinner shows position 0, so Config.sec holds the first array
        // entry before any click.
        Config.sec= String.valueOf(sec_spinner.getSelectedItem());

        Button secButton = (Button) findViewById(R.id.sec_bttn);

        secButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read again at click time because the user may have changed the selection since
                // onCreate.
                Config.sec= String.valueOf(sec_spinner.getSelectedItem());
                View mainLayout = findViewById(android.R.id.content);


                // Exact, case-sensitive match, so this literal must equal the array entry's text
                // for the placeholder to be caught.
                if(!Config.sec.equals("Not Specified")) {
                    // Leaving all eight section topics before joining one keeps the device in a
                    // single section topic. For example, switching from "B" to "D" drops B (and
                    // the rest), then joins D.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("A");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("B");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("C");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("D");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("E");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("F");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("G");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("H");
                    FirebaseMessaging.getInstance().subscribeToTopic(Config.sec);

                    Toast.makeText(Section_Change.this, "You Have selected Section : "+ Config.sec, Toast.LENGTH_SHORT).show();
                    // This activity is not finished, so it stays on the back stack beneath
                    // LoginActivity.
                    Intent i = new Intent(Section_Change.this, LoginActivity.class);
                    startActivity(i);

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
}
