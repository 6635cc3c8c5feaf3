/*
 * Collects a typed report from the user and mails it along with the device's instance token. Text
 * shorter than four characters is rejected with a snackbar. Otherwise SendMail is started and a
 * progress dialog blocks the screen. After 15 seconds the shared Config.chk_emailsent flag decides
 * between a thank-you dialog and a connectivity error dialog. The outcome is judged only by the
 * flag's value at that moment.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

public class ContactDeveloper extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_contact_me);

        Button b  = (Button)findViewById(R.id.bug_bttn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et_bug = (EditText)findViewById(R.id.bug_text);
                String bug = et_bug.getText().toString();
                // The token is appended after the text is read, so the length check below still
                // measures only what the user typed.
                bug = bug + "\nFirebaseInstanceId : " + FirebaseInstanceId.getInstance().getToken();

                View snackView = findViewById(android.R.id.content);
                // Text shorter than 4 characters gets the warning and is not mailed.
                if (et_bug.getText().length() < 4) {
                    Snackbar.make(snackView,"Please Enter a better description.",Snackbar.LENGTH_LONG).setAction("Action",null).show();
                    return;
                }

                SendMail sm = new SendMail(ContactDeveloper.this,"Contact Developer",bug);
                sm.execute();

                // Created with indeterminate and cancelable both false, so the user cannot dismiss
                // it. Only the delayed runnable closes it.
                final ProgressDialog ringProgressDialog = ProgressDialog.show(ContactDeveloper.this, "Just one more moment",
                        "Have fun while we complete your request...", false, false);

                Handler mailsent = new Handler();
                mailsent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A send that completes after 15 seconds still takes the error branch
                        // here, because the flag is read only once.
                        if (Config.chk_emailsent == 1) {
                            ringProgressDialog.dismiss();
                            final Dialog dialog = new Dialog(ContactDeveloper.this);
                            dialog.setContentView(R.layout.thankyou);
                            dialog.setTitle("Thank You");
                            dialog.show();

                            // Returning true consumes every key. Back dismisses the dialog and
                            // closes the screen, and other keys do nothing.
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        dialog.dismiss();
                                        ContactDeveloper.this.finish();
                                    }
                                    return true;
                                }
                            });

                            Toast.makeText(ContactDeveloper.this, "Success! Just A few more seconds while we receive your report.", Toast.LENGTH_LONG).show();
                        } else {
                            ringProgressDialog.dismiss();
                            Toast.makeText(ContactDeveloper.this, "Please Check Your Internet Connection !", Toast.LENGTH_LONG).show();
                            final Dialog dialog = new Dialog(ContactDeveloper.this);
                            dialog.setContentView(R.layout.dialog_internet_error);
                            dialog.setTitle("Attention !");
                            dialog.show();
                        }
                    }
                }, 15000);

                mailsent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 15200);

            }
        });
    }
}
