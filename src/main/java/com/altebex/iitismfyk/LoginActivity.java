/*
 * Registers the user on first launch. It checks the form fields in order, emails the details
 * through SendMail, and writes a UserProfile under "USER DATABASE"/Config.sec. Only when the
 * database confirms the write does it mark registration done in PrefManager, save a private text
 * copy of the profile and open SplashScreenManager. A 30 s check on
 * Config.chk_LoginDataSaveSuccessfull shows an internet error dialog if the write has not
 * succeeded by then. One fixed name/admission pair skips registration and returns to the splash
 * screen with the first-launch flag set back to true.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.FileOutputStream;

public class LoginActivity extends AppCompatActivity implements ComponentCallbacks2 {
    /**
     * The token is read when the activity is built and again when the profile is saved, so a
     * token issued in between is stored too.
     */
    String FirebaseID = FirebaseInstanceId.getInstance().getToken();
    /**
     * Refilled from the text fields on each button tap, and read later by the asynchronous
     * callbacks.
     */
    String name, admno, room, email;
    UserProfile userdata;
    /**
     * Holds the first-launch flag: true means registration is still needed and false means it is
     * done.
     */
    private PrefManager prefManager ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Mode = TRUE = FirstLaunch
        //Mode = FALSE = Launched
        prefManager = new PrefManager(this);
        setContentView(R.layout.activity_login);
        Button b= (Button)findViewById(R.id.login_bttn);
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                EditText et_name=(EditText)findViewById(R.id.login_name);
                EditText et_admno=(EditText)findViewById(R.id.login_admno);
                EditText et_room=(EditText)findViewById(R.id.login_room);
                EditText et_email=(EditText)findViewById(R.id.login_email);
                name = et_name.getText().toString();
                admno =et_admno.getText().toString();
                room=et_room.getText().toString();
                email=et_email.getText().toString();
                 final ImageView loginimg=(ImageView)findViewById(R.id.login_imgview);
                 final View snackView=findViewById(android.R.id.content);
                // The fixed pair bypasses validation: after 1000 ms the first-launch flag is set
                // to true, Config.chk_emailsent is reset to 0, and the splash screen opens in
                // place of this one.
                if (admno.equals("YOUR_ADMIN_ADMNO")&&name.equals("YOUR_ADMIN_NAME"))
                {   Handler handler=new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prefManager.setFirstTimeLaunch(true) ;
                            Config.chk_emailsent=0;
                            startActivity(new Intent(LoginActivity.this, SplashScreenManager.class));
                            finish();
                        }
                    },1000);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                        }
                    },1200);
                }
                else if (name.length()<2){
                             // Checks run in order and stop at the first failure: name of at least
                             // 2 characters, admission number of at least 4, room field of 10 to
                             // 12 characters, then email. Each failure shows a snackbar and the
                             // error image.
                             Snackbar.make(snackView, "Please Enter a Valid Name", Snackbar.LENGTH_LONG)
                                     .setAction("Action", null).show();
                    loginimg.setImageResource(R.drawable.login_error);
                }
                else if (admno.length()<4){
                    Snackbar.make(snackView, "Please Enter a Valid Admission No.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    loginimg.setImageResource(R.drawable.login_error);
                }
                else if (!(room.length()<10||room.length()>12)){
                    // The email check only requires a '.' and an '@' anywhere, so "a.b@c" passes.
                    if (email.contains(".")&&email.contains("@")){

                        //Email
                        String body = "Name of User : "+name+ "\nAdmission No : "+admno+"\nSection : "+Config.sec+"\nRoom No : "+room+"\nEmail id : "+email+"\nFirebaseInstanceId : "+FirebaseInstanceId.getInstance().getToken();
                        // The subject carries the admission number, and the body repeats every
                        // field plus the current instance token.
                        SendMail sm = new SendMail(LoginActivity.this, "New Registration ("+admno+" )", body);

                        //Executing sendmail to send email
                        sm.execute();
                        // The last argument makes the dialog non-cancelable, so it stays until the
                        // write succeeds or the 30 s check dismisses it.
                        final ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this,"Just one more moment","Have fun while we unlock the app...",false,false);

                        //*********************** DATABASE WORK**********************//

                        FirebaseID = FirebaseInstanceId.getInstance().getToken();
                        // Built from the token read just above, so the saved profile carries the
                        // latest token.
                        userdata =new UserProfile(FirebaseID,email,room,admno,name);
                        // The key reads like "Name ( 1234 )" and sits under a fresh push key, so
                        // registering twice stores two records. '.', '#', '$', '[' and ']' are not
                        // valid in a database key, so they are left out.
                        String RootString=(name+" ( "+admno+" )").replaceAll("[.#$\\[\\]]", "");

                        // Write the user profile to the database
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        DatabaseReference myRef = database.getReference("USER DATABASE");

                        // The completion listener runs once the server accepts or rejects the
                        // write, which can take longer than the 30 s check.
                        myRef.child(Config.sec).push().child(RootString).setValue(userdata, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                System.out.println(">>>>>>>>>ERROR CHK IN LOGIN DATABASE "+databaseError);
                                // databaseError is null only on success.
                                if (databaseError!=null){
                                // Keeps the flag at 0, which the 30 s check reads as failure.
                                Config.chk_LoginDataSaveSuccessfull=0;//Error
                                } else {
                                    // Setting 1 stops the 30 s check from showing the error.
                                    Config.chk_LoginDataSaveSuccessfull=1;
                                    Toast.makeText(LoginActivity.this, "Successfully Registered, Welcome !", Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();
                                    // Clearing the first-launch flag here means registration
                                    // counts as done only after a confirmed write.
                                    prefManager.setFirstTimeLaunch(false);
                                    //FILE WORK
                                    String filename = "UserData.txt";
                                    String fileContents = "Name: "+userdata.name+"\nAdmission No: "+userdata.AdmNo+"\nSection: "+userdata.Section+"\nMobile: "+userdata.Mobile+"\nE-Mail: "+userdata.Email+"\nFirebase Id:\n"+userdata.FirebaseID;
                                    FileOutputStream outputStream;
                                    try {
                                        // MODE_PRIVATE replaces any earlier UserData.txt. A failed
                                        // write is only printed and does not stop the move to the
                                        // splash screen.
                                        outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
                                        outputStream.write(fileContents.getBytes());
                                        outputStream.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // OVER FILE WORK
                                    startActivity(new Intent(LoginActivity.this, SplashScreenManager.class));
                                    finish();
                                }
                            }
                        });
                        Handler delayhandler=new Handler();
                        delayhandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 30 s after the tap, a flag still at 0 sets first-launch back to
                                // true, swaps the progress dialog for the internet error dialog
                                // and shows a toast.
                                if (Config.chk_LoginDataSaveSuccessfull==0) {
                                    prefManager.setFirstTimeLaunch(true);
                                    final Dialog donedialog = new Dialog(LoginActivity.this);
                                    progressDialog.dismiss();
                                    donedialog.setContentView(R.layout.dialog_internet_error);
                                    donedialog.setTitle("Wait...");
                                    donedialog.show();
                                    Toast.makeText(LoginActivity.this, "Please Check Your Internet Connection !", Toast.LENGTH_LONG).show();
                                }
                            }
                        },30000);
                   } else {
                        Snackbar.make(snackView, "Please Check your E-mail Once Again", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        loginimg.setImageResource(R.drawable.login_error);
                    }

                }
                else {
                    // Reached when the room field is shorter than 10 or longer than 12 characters;
                    // for example, "12345" with length 5 lands here.
                    Snackbar.make(snackView, "Go on check your No.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    loginimg.setImageResource(R.drawable.login_error);
                }

            }
        });

    }

    @Override
    public void onTrimMemory(int level) {
        // Every trim level, from the running-memory levels to COMPLETE, breaks without releasing
        // anything.
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_MODERATE:
                break;
            case TRIM_MEMORY_BACKGROUND:
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_MODERATE:
                break;
            default:
                break;
        }
    }
}
