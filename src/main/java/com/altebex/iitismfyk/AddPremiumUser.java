/*
 * Registers a premium user from a form: the button handler reads the text fields and the section
 * spinner into fields, checks them in a fixed order, and on the first failure shows a snackbar and
 * an error image. When every check passes, it mails the details through SendMail, shows a progress
 * dialog and calls addUser, which pushes the record to Firebase. The outcome is shared through
 * Config.chk_PremiumUserDataSaveSuccessfull: addUser's completion callback sets it, and a check 30
 * seconds later reads it to decide whether to show an internet error.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class AddPremiumUser extends AppCompatActivity implements ComponentCallbacks2 {


    Spinner sec_spinner;
    /**
     * These hold the last submitted input; addUser reads them rather than the views, so it must
     * run only after the click handler has filled them.
     */
    String name,admno,room,email,uid,pass_in,pass_conf;
    /**
     * The "Junk" default lasts only until onCreate reads the spinner, and each click overwrites it
     * again.
     */
    String section="Junk";

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_register);

        sec_spinner=(Spinner)findViewById(R.id.sec_spinner);
        ArrayAdapter<CharSequence> secadapter = ArrayAdapter.createFromResource(AddPremiumUser.this,
                R.array.seclist, android.R.layout.simple_spinner_item);
        secadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sec_spinner.setAdapter(secadapter);
        // With no selection yet made, this gives the first item of R.array.seclist.
        section=String.valueOf(sec_spinner.getSelectedItem());






        Button b = (Button)findViewById(R.id.login_bttn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et_name = (EditText)findViewById(R.id.login_name);
                EditText et_admno = (EditText)findViewById(R.id.login_admno);
                EditText et_room = (EditText)findViewById(R.id.login_room);
                EditText et_email = (EditText)findViewById(R.id.login_email);
                EditText et_Uid = (EditText)findViewById(R.id.login_uid);
                EditText et_Pass = (EditText)findViewById(R.id.login_pass);
                EditText et_Pass_conf = (EditText)findViewById(R.id.login_pass_conf);
                sec_spinner=(Spinner)findViewById(R.id.sec_spinner);
                // The spinner is read again at submit time, so a choice made after onCreate is the
                // one that gets saved.
                section=String.valueOf(sec_spinner.getSelectedItem());

                name = et_name.getText().toString();
                admno = et_admno.getText().toString();
                room = et_room.getText().toString();
                email = et_email.getText().toString();
                uid = et_Uid.getText().toString();
                pass_in = et_Pass.getText().toString();
                pass_conf = et_Pass_conf.getText().toString();
                final ImageView loginimg = (ImageView)findViewById(R.id.login_imgview);

                View snackView = findViewById(android.R.id.content);

                // The checks form one else-if chain, so only the first failing rule is reported
                // and nothing is mailed or saved until all pass.
                if (name.length()<2){
                    Snackbar.make(snackView, "Please Enter a Valid Name", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    loginimg.setImageResource(R.drawable.login_error);
                }else if(admno.length()<4){
                    Snackbar.make(snackView, "Please Enter a Valid Admission No.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    loginimg.setImageResource(R.drawable.login_error);

                }else if(room.length()<10||room.length()>12){
                    Snackbar.make(snackView, "Go on check your No.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    loginimg.setImageResource(R.drawable.login_error);

                }else if(!email.contains(".")||!email.contains("@")){
                    Snackbar.make(snackView, "Please Check your E-mail Once Again", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    loginimg.setImageResource(R.drawable.login_error);

                }else if(uid.length()<5){
                    Snackbar.make(snackView, "Enter Longer U-ID", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    loginimg.setImageResource(R.drawable.login_error);

                }else if(pass_in.length()<=3||!pass_in.equals(pass_conf)){
                    Snackbar.make(snackView, "Re-enter Passwords (Atleast 4 Characters)", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    loginimg.setImageResource(R.drawable.login_error);

                }else {
                    // The mail body takes its section from Config.sec and adds this device's
                    // Firebase Instance ID token; the mail is started with execute() and is not
                    // tied to the outcome of the database save.
                    String body = "Name of User : "+ name+"\nAdmission No : "+ admno+"\nSection : "+ Config.sec +"\nRoom No : "+ room +"\nEmail id : "+ email +"\nFirebaseInstanceId : "+ FirebaseInstanceId.getInstance().getToken();
                    SendMail sendMail =  new SendMail(AddPremiumUser.this,"New Premium User (" +name+" )",body);
                    sendMail.execute();


                    // The last argument makes the dialog non-cancelable, so it closes only through
                    // addUser's success path or the 30-second check below.
                    progressDialog = ProgressDialog.show(AddPremiumUser.this, "Just one more moment", "Have fun while we unlock the app...", false, false);



                    addUser();
                    // Show an internet error if the save has not completed after 30 seconds
                    final Handler delayhandler = new Handler();
                    delayhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // addUser's callback sets the flag to 1 on success; if it is still 0
                            // when this runs 30000 ms later, the progress dialog is replaced by
                            // the internet error dialog and a toast.
                            if (Config.chk_PremiumUserDataSaveSuccessfull == 0){
                                Dialog dialog = new Dialog(AddPremiumUser.this);
                                progressDialog.dismiss();
                                dialog.setContentView(R.layout.dialog_internet_error);
                                dialog.setTitle("Wait...");
                                dialog.show();
                                Toast.makeText(AddPremiumUser.this, "Please Check Your Internet Connection !", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, 30000);

                }

            }
        });

    }


    /**
     * Every level, from UI hidden to complete, falls through to a bare break, so no memory is
     * released here.
     */
    @Override
    public void onTrimMemory(int level) {
        // Determine which lifecycle or system event was raised.
        switch (level) {

            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                break;

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                break;

            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                break;

            default:
                break;
        }
    }

    /**
     * push() creates a new uniquely keyed child under Config.premiumCredentialsRef, so each
     * registration becomes a separate record and none is overwritten.
     */
    public void addUser() {
        FirebaseDatabase ref = FirebaseDatabase.getInstance();
        DatabaseReference premcred = ref.getReference().child(Config.premiumCredentialsRef);
        Map userData = new HashMap();
        userData.put("Name",name);
        userData.put("Admission No",admno);
        // The value typed in the room field is stored under the "Mobile" key.
        userData.put("Mobile",room);
        userData.put("E-Mail", email);
        userData.put("ID",uid);
        // After validation pass_conf equals pass_in, so either one holds the chosen password.
        userData.put("Pass",pass_conf);
        userData.put("Section",section);

        premcred.push().setValue(userData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {

                    // On failure the progress dialog stays open; the delayed check in onCreate
                    // later sees 0 and shows the error dialog.
                    Config.chk_PremiumUserDataSaveSuccessfull = 0;
                } else {
                    // Setting 1 makes the pending 30-second check do nothing; finish() then closes
                    // the form.
                    Config.chk_PremiumUserDataSaveSuccessfull = 1;
                    Toast.makeText(AddPremiumUser.this,"Successfully Registered !",Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    finish();
                }
            }
        });


    }
}
