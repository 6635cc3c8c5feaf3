/*
 * Takes a bug description from the user, appends the device's Firebase Instance ID token and
 * starts SendMail with it as a "Bug Report". The send is not awaited: a shared Handler waits 15
 * seconds and then reads the flag Config.chk_emailsent to choose between a thank-you dialog and an
 * internet error dialog. onDestroy clears the pending callbacks so they do not act on a destroyed
 * screen.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

public class ExtraBug extends AppCompatActivity{
    /**
     * A single Handler holds both delayed runnables, so onDestroy can drop them together.
     */
    Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, so the 15-second check never
        // builds dialogs for a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_extras_bug);

        final Button b = (Button)findViewById(R.id.bug_bttn);
        b.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et_bug = (EditText) findViewById(R.id.bug_text);
                String description = et_bug.getText().toString();
                // The token is appended after the description, and only the typed part is checked
                // for length below.
                String bug = description+"\nFirebaseInstanceId : "+ FirebaseInstanceId.getInstance().getToken();

                final View snackView = findViewById(android.R.id.content);

                // Example: "bug" has 3 characters and is rejected with a Snackbar, while "bug!"
                // passes.
                if(description.length() < 4) {
                    Snackbar.make(snackView, "Please Enter a better description.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }

                SendMail sendMail = new SendMail(ExtraBug.this,"Bug Report",bug);
                sendMail.execute();

                // The final false makes the dialog not cancelable, so only the runnable below
                // dismisses it.
                final ProgressDialog progressDialog = ProgressDialog.show(ExtraBug.this, "Just one more moment", "Have fun while we complete your request...",
                        false, false);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // After 15000 ms this flag decides the outcome, and only the value 1
                        // counts as sent.
                        if (Config.chk_emailsent==1) {
                            progressDialog.dismiss();
                            Dialog dialog1 = new Dialog(ExtraBug.this);
                            dialog1.setContentView(R.layout.thankyou);
                            dialog1.setTitle("Thank You");
                            dialog1.show();
                            Toast.makeText(ExtraBug.this,"Success! Just A few more seconds while we receive your report.",Toast.LENGTH_LONG).show();
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(ExtraBug.this,"Please Check Your Internet Connection !",Toast.LENGTH_LONG).show();
                            final Dialog noweb = new Dialog(ExtraBug.this);
                            noweb.setContentView(R.layout.dialog_internet_error);
                            noweb.setTitle("Attention !");
                            noweb.show();
                        }
                    }
                }, 15000);

                handler.postDelayed(new Runnable() {
                    public void run() {
                    }
                }, 15200);
            }
        });
    }
}
