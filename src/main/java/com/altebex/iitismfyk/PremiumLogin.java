/*
 * Signs in a premium user against the credential records stored under Config.premiumCredentialsRef
 * in Firebase Realtime Database. On create it locks the form behind a progress dialog and loads
 * saved credentials from a private file into the static id and pass. It then attaches a child
 * listener that compares each record with them. If the file is missing or holds "<Removed>", the
 * form is unlocked and the button runs a one-time read of all records instead. A match goes
 * through success(), which saves or clears the file, subscribes to "PremiumSubscription" and opens
 * PremiumPortal. A 30-second timer shows an error dialog if sign-in has not succeeded by then.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class PremiumLogin extends AppCompatActivity {
    FirebaseDatabase mfirebase;
    DatabaseReference mref;
    ChildEventListener mChildEventListener;
    TextView mLoginIdView;
    EditText mPasswordView;
    Button mloginbtn;
    ProgressBar mprogressBar;
    /**
     * Starts true, and readAppFile clears it when there are no usable saved credentials. It
     * decides whether the form is unlocked, and whether success() keeps the credentials on disk
     * even if the checkbox is off.
     */
    boolean chk_alreadysigned = true;
    CheckBox mchkBox;
    /**
     * The delayed check and checksnap both read this, and onCreate resets it to false for each
     * opening.
     */
    public static boolean premium_signin_success = false;
    /**
     * Filled either from the saved file by readAppFile or from the text fields on a button click.
     * checksnap compares every record against these two values.
     */
    public static String id = "";
    public static String pass = "";
    ProgressDialog progressDialog;
    /**
     * Set only by success(). onDataChange reads it after looping over all records to decide
     * whether to call fail().
     */
    boolean found = false;

    @Override
    protected void onDestroy() {
        // Removes the listener that checkDatabasematch attached, so records arriving after close
        // no longer run checksnap on this activity.
        mref.removeEventListener(mChildEventListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_login);

        progressDialog = new ProgressDialog(this);
        // Static, so it is cleared for each opening; the 30 s check reads it.
        premium_signin_success = false;
        mLoginIdView = (EditText) findViewById(R.id.premium_login_id_textview);
        mPasswordView = (EditText) findViewById(R.id.premium_login_password_textview);
        mloginbtn = (Button) findViewById(R.id.premium_sign_in_button);
        mprogressBar = (ProgressBar) findViewById(R.id.premium_login_progress);
        mchkBox = (CheckBox) findViewById(R.id.premium_signedin_chkbox);

        mfirebase = FirebaseDatabase.getInstance();
        mref = mfirebase.getReference().child(Config.premiumCredentialsRef);

        progressDialog.setTitle("Checking Authentication");
        progressDialog.setMessage("Please wait a while...");
        progressDialog.show();
        // Inputs stay disabled while the saved credentials are checked. They are only enabled in
        // the block guarded by !chk_alreadysigned.
        mLoginIdView.setEnabled(false);
        mPasswordView.setEnabled(false);
        mloginbtn.setEnabled(false);
        mchkBox.setEnabled(false);

        Context mycontext = getApplicationContext();
        String filename = "PremiumUserCredentials.txt";
        // This must run before checkDatabasematch and before the check further down. It fills id
        // and pass, and sets chk_alreadysigned.
        readAppFile(mycontext, filename);

        // The child listener is called once for each existing record and then for each one added
        // later. With saved credentials, this is what signs the user in without any input.
        checkDatabasematch();


        Handler delayhandler = new Handler();
        // After 30000 ms, if sign-in has not succeeded and the activity is not finishing, the
        // progress dialog is swapped for an error dialog. Cancelling that dialog closes the
        // activity.
        delayhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!premium_signin_success && !isFinishing()){
                    progressDialog.dismiss();
                    Dialog dialog = new Dialog(PremiumLogin.this);
                    dialog.setContentView(R.layout.dialog_internet_error);
                    dialog.setTitle("Wait...");
                    dialog.show();
                    Toast.makeText(PremiumLogin.this,"Please Check Your Internet Connection !",Toast.LENGTH_LONG).show();
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }

            }
        }, 30000);

        // This is evaluated synchronously in onCreate, so it depends only on what readAppFile set,
        // not on any Firebase result.
        if (!chk_alreadysigned) {
            progressDialog.dismiss();
            chk_alreadysigned = false;
            mprogressBar.setVisibility(View.GONE);
            mLoginIdView.setEnabled(true);
            mPasswordView.setEnabled(true);
            mloginbtn.setEnabled(true);
            mchkBox.setEnabled(true);

            mloginbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mprogressBar.setVisibility(View.VISIBLE);

                    id = mLoginIdView.getText().toString();
                    pass = mPasswordView.getText().toString();

                    if (validateInput()) {

                        // A single read of the whole credentials node. Each record goes through
                        // checksnap, and fail() runs only if no record called success().
                        mref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                for (DataSnapshot user : dataSnapshot.getChildren()) {
                                    checksnap(user);
                                }
                                if (!found) {
                                    fail();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                fail();
                            }
                        });
                    }


                }
            });
        }

    }

    /**
     * The listener is kept in mChildEventListener so that onDestroy can remove it. A cancelled
     * read shows an error and closes the activity.
     */
    void checkDatabasematch(){
        mref.addChildEventListener(mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                checksnap(dataSnapshot);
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
                Toast.makeText(PremiumLogin.this,"Error in Authentication",Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Walks the fields of one record in iteration order. It keeps the last "ID" value (key
     * compared case-insensitively) and checks it against id and pass when it reaches a "Pass"
     * field. The ID field must therefore be visited first. For example, with {ID: "abc", Pass:
     * "xyz"} and the user typing abc and xyz, tempname becomes "abc" and then the pair matches.
     */
    void  checksnap(DataSnapshot dataSnapshot) {
        String tempname = "";
        for (DataSnapshot user : dataSnapshot.getChildren()) {
            // The cast requires every field value in a record to be a string.
            String testDataString =(String) user.getValue();
            String key = user.getKey();
            // When there are no saved credentials, any field value longer than one character sets
            // premium_signin_success. This stops the 30-second error dialog once records load,
            // even without a match.
            if (testDataString.length()>1 && !chk_alreadysigned) {
                premium_signin_success = true;
                chk_alreadysigned = false;
            }

            if (key.equalsIgnoreCase("ID")) {
                tempname = testDataString;
            }
            if (key.equalsIgnoreCase("Pass")) {
                String temppass = testDataString;

                if (id.equals(tempname)&&pass.equals(temppass)) {
                    success();
                    // Stops scanning this record once success() has run.
                    break;
                }
            }
        }
    }

    /**
     * Dismisses the progress UI, marks the user premium in the static flags, and writes or clears
     * the credentials file. It then subscribes to the premium topic and replaces this activity
     * with PremiumPortal.
     */
    void success() {
        progressDialog.dismiss();
        mprogressBar.setVisibility(View.GONE);
        found = true;
        premium_signin_success = true;
        Config.isPremiumUser = true;
        Toast.makeText(this, "Successful Login!", Toast.LENGTH_LONG).show();
        HandleStaySignedIn();
        FirebaseMessaging.getInstance().subscribeToTopic("PremiumSubscription");
        finish();
         startActivity(new Intent(PremiumLogin.this, PremiumPortal.class));

    }

    /**
     * Only hides the progress indicators. The form stays enabled, so the user can try again.
     */
    void fail() {
        progressDialog.dismiss();
        mprogressBar.setVisibility(View.GONE);
        Toast.makeText(this, "Authentication Failed!", Toast.LENGTH_LONG).show();
    }

    /**
     * id is checked before pass, so at most one field shows an error at a time. Any non-empty
     * value passes.
     */
    boolean validateInput() {
        if (id.length() < 1 || id.equals(null)) {
            mLoginIdView.setError("Enter Valid Data");
            return false;
        } else if (pass.length() < 1 || pass.equals(null)) {
            mPasswordView.setError("Enter Valid Data");
            return false;
        }
        return true;
    }

    /**
     * Writes "ID: x" and "Password: y" lines in the format that readAppFile parses when the
     * checkbox is ticked or the user signed in from the file. Otherwise it writes "<Removed>"
     * markers, which readAppFile treats as signed out. MODE_PRIVATE replaces any earlier content.
     */
    void HandleStaySignedIn() {
        if (mchkBox.isChecked()||chk_alreadysigned) {
            String filename = "PremiumUserCredentials.txt";
            String fileContents = "ID: "+id+"\nPassword: "+pass;
            FileOutputStream outputStream;
            try {
                outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
                outputStream.write(fileContents.getBytes());
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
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
        }
    }

    /**
     * Reads the file line by line. A line containing "ID: " sets id to the text after the first
     * four characters, so "ID: abc" gives "abc". A line containing "Password: " fills pass the
     * same way. If the file is missing, chk_alreadysigned is cleared. Encoding or read errors
     * leave the current values untouched.
     */
    void readAppFile(Context context, String filename) {
        try {
            FileInputStream fis = context.openFileInput(filename);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);

            String   receiveString = "";

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                if (receiveString.contains("ID: ")) {
                    id = receiveString.substring("ID: ".length());
                } else if (receiveString.contains("Password: ")) {
                    pass = receiveString.substring("Password: ".length());
                }
            }
            // Either marker means the user logged out, so the sign-in form is shown.
            if (id.equals("<Removed>") || pass.equals("<Removed>")) {
                chk_alreadysigned  = false;
            }
        } catch (FileNotFoundException e) {
            chk_alreadysigned  = false;
        } catch (UnsupportedEncodingException e) {

        } catch (IOException e) {

        }

    }

}
