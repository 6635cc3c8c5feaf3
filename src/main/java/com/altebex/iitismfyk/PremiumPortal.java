/*
 * Home screen for a signed-in premium user. Logout overwrites the credentials file with
 * "<Removed>" markers, unsubscribes from three messaging topics and opens DashboardTabbed. Another
 * button opens SendingNotifications. A long press on a text view asks for a password, and
 * checkDatabasematch compares it with each value under Config.premiumSecret followed by
 * Config.secretWord. A match runs allowadminprivileges, which shows the admin button row (backup,
 * add premium user, check presence), sets Config.isAdmin and subscribes to two more topics.
 */
package com.altebex.iitismfyk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;

public class PremiumPortal extends AppCompatActivity {
    Button btn_logout;
    Button btn_sendNotification;
    Button btn_s_bkpdata;
    Button btn_s_addPremUser;
    Button btn_s_chkPresence;
    TextView adminsecretbtn;
    FirebaseDatabase mfirebase;
    DatabaseReference mref;
    /**
     * Holds the last text entered in the password dialog. checkDatabasematch compares each stored
     * value against it.
     */
    String secret = "";
    String m_Text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_portal);

        mfirebase = FirebaseDatabase.getInstance();
        // This reference is only read once checkDatabasematch runs after the dialog's OK.
        mref = mfirebase.getReference().child(Config.premiumSecret);

        adminsecretbtn = (TextView) findViewById(R.id.secret_bttn_premiumportal);
        btn_s_addPremUser = (Button) findViewById(R.id.btn_sectret_addPremiumUser);
        btn_logout = (Button) findViewById(R.id.btn_p_louout);
        btn_sendNotification = (Button) findViewById(R.id.btn_p_sendNotification);
        btn_s_bkpdata = (Button) findViewById(R.id.btn_sectret_bkpdata);
        btn_s_chkPresence = (Button) findViewById(R.id.btn_sectret_chkpresence);

        // Returning true consumes the long press, so no ordinary click follows it.
        adminsecretbtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCustomInputDialog();
                return true;
            }
        });

        LinearLayout linlay = (LinearLayout) findViewById(R.id.secrtbtnslay);
        // Hidden on every create, so the admin buttons appear only after allowadminprivileges runs
        // in this instance.
        linlay.setVisibility(View.GONE);

        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PremiumPortal.this);
                builder.setTitle("Sure Logout?");
                builder.setMessage("If you log out you will NO LONGER RECEIVE \nany NOTIFICATIONS, Premium Users Receive");
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the same marker format HandleStaySignedIn uses, so PremiumLogin's
                        // readAppFile treats the user as signed out next time.
                        String filename = "PremiumUserCredentials.txt";
                        String fileContents = "ID: <Removed>\nPassword: <Removed>";
                        FileOutputStream outputStream;

                        try {
                            outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
                            outputStream.write(fileContents.getBytes());
                            outputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Leaves every topic that PremiumLogin and allowadminprivileges subscribe
                        // to, whether or not admin access was granted.
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("PremiumSubscription");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("AdminSubscription");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("JunkMessages");
                        finish();
                        startActivity(new Intent(PremiumPortal.this, DashboardTabbed.class));
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // Showing a dialog on a finishing activity can throw, so it is skipped in that
                // case.
                if(!PremiumPortal.this.isFinishing()){
                    builder.show();
                }

            }
        });

        btn_sendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PremiumPortal.this, SendingNotifications.class));
            }
        });

        btn_s_bkpdata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date-time text is locale-formatted, so the exact file name depends on the
                // device locale.
                String datetime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                Config.downloadFileUrl = "https://app-database.example/.json?format=export";
                Config.downloadFileName = "DataBackup"+datetime+".json";
                // DownloadFile reads its source and target name from the two Config fields set
                // just above.
                startActivity(new Intent(PremiumPortal.this, DownloadFile.class));
            }
        });

        btn_s_addPremUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PremiumPortal.this, AddPremiumUser.class));
            }
        });

        btn_s_chkPresence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PremiumPortal.this, CheckPresence.class));
            }
        });
    }

    /**
     * Each call attaches a new child listener that is called for every existing child. A child
     * matches when one of its values, with Config.secretWord appended, equals secret. For example,
     * value "abc" with secretWord "XY" needs the input "abcXY".
     */
    void checkDatabasematch(){
        mref.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String testDataString = "";
                for (DataSnapshot user : dataSnapshot.getChildren()) {
                    testDataString =(String) user.getValue();

                    String tempname = testDataString;

                        if (secret.equals(tempname+Config.secretWord)) {
                            allowadminprivileges();
                        // Stops at the first match within this child. Other children can still
                        // match and call allowadminprivileges again.
                        break;
                        }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read shows an error and closes the portal.
                Toast.makeText(PremiumPortal.this,"Error in Authentication",Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * The dialog is asynchronous, so the returned m_Text is the value from an earlier entry, not
     * the one about to be typed. The real result flows through the OK callback into secret and
     * then checkDatabasematch.
     */
    public String showCustomInputDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Who are You ?");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            // The password variation masks the characters as they are typed.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                m_Text = input.getText().toString();
                secret = m_Text;
                checkDatabasematch();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Toast.makeText(PremiumPortal.this,"Good Desicion!", Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        });
        if(!PremiumPortal.this.isFinishing()){
            alert.show();
        }

        return m_Text;
    }


    /**
     * Grants admin mode for this session: it sets the static Config.isAdmin, shows the hidden
     * button row and subscribes to the two admin topics that logout later leaves.
     */
    void allowadminprivileges() {
        Toast.makeText(PremiumPortal.this,"Welcome Boss!",Toast.LENGTH_SHORT).show();
        Config.isAdmin = true;
        LinearLayout lay = (LinearLayout) findViewById(R.id.secrtbtnslay);
        lay.setVisibility(View.VISIBLE);
        FirebaseMessaging.getInstance().subscribeToTopic("AdminSubscription");
        FirebaseMessaging.getInstance().subscribeToTopic("JunkMessages");
    }
}
