/*
 * Lets a student request a document by email. After validating the form, it builds a text body,
 * sends it through SendMail and blocks the screen with a progress dialog. Fifteen seconds later a
 * delayed check reads the shared Config.chk_emailsent flag. A value of 1 gives a success toast and
 * closes the activity; anything else shows an internet-error dialog. Identity values are read from
 * UserData.txt in onCreate but only copied into the form when the button is tapped.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ExtraRequestDoc extends AppCompatActivity {
    /**
     * Name, admission number and email are overwritten from the user file on every tap, so
     * anything typed there is discarded.
     */
    EditText et_name, et_admno, et_room, et_email, et_bookname, et_remarks;
    /**
     * Filled by readAppFile. They stay empty when the file or a prefix is missing, and an empty
     * name or admission number then fails validation.
     */
    String  readName="", readAdm="", readEmail="";
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_reqdoc);
        Context mycontext = getApplicationContext();
        String filename = "UserData.txt";
        readAppFile(mycontext, filename);
        // Clears the sent flag before any request, so a value left by an earlier send is not taken
        // as this one's result.
        Config.chk_emailsent=0;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        dialog.setTitle("Attention !");
        dialog.show();
        // Close the notice dialog after 5 seconds
        Handler closeDialogHandler = new Handler();
        closeDialogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 5000);

        et_name = (EditText) findViewById(R.id.login_name);
        et_admno = (EditText) findViewById(R.id.login_admno);
        et_room = (EditText) findViewById(R.id.login_room);
        et_email = (EditText) findViewById(R.id.login_email);
        et_bookname = (EditText) findViewById(R.id.book_name);
        et_remarks = (EditText) findViewById(R.id.book_remarks);

        Button b = (Button) findViewById(R.id.extra_sell_btn);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                        // The identity fields are copied and locked here rather than in onCreate,
                        // so they appear blank until the first tap.
                        et_name.setText(readName);
                        et_admno.setText(readAdm);
                        et_email.setText(readEmail);
                        et_name.setEnabled(false);
                        et_admno.setEnabled(false);
                        et_email.setEnabled(false);

                        // Moves focus to the room field, the first one the user must type.
                        et_room.requestFocus();

                        String name = et_name.getText().toString();
                        String admno = et_admno.getText().toString();
                        String room = et_room.getText().toString();
                        String bookname = et_bookname.getText().toString();
                        String remarks = et_remarks.getText().toString();
                        String email = et_email.getText().toString();
                        View view = ExtraRequestDoc.this.findViewById(android.R.id.content);

                        // Checks run in order and only the first failure is reported; remarks are
                        // optional and never checked.
                        if (name.length() < 2) {
                            Snackbar.make(view, "Please Enter a Valid Name", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else if (admno.length() < 4) {
                            Snackbar.make(view, "Please Enter a Valid Admission No.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else if (room.length() < 3) {
                            Snackbar.make(view, "Go on check your Room No.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else if (!email.contains(".") || !email.contains("@")) {
                            Snackbar.make(view, "Please Check your E-mail Once Again", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else if ((bookname.length() < 3)) {
                            Snackbar.make(view, "A better Book Name Please!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else {
                            String body = "Name of User : " + name + "\nAdmission No : " + admno +
                                    "\nRoom No : " + room + "\nEmail id : " + email + "\nRequested Document : " + bookname +
                                    "\nRemarks : " + remarks + "\nFirebaseInstanceId : " + FirebaseInstanceId.getInstance().getToken();

                            // The subject pairs admission number and document name: 12345 and
                            // Notes give "Document Request (12345 ) Notes".
                            SendMail sm = new SendMail(ExtraRequestDoc.this, "Document Request (" + admno + " ) " + bookname, body);
                            sm.execute();

                            // Not cancelable by back or an outside touch, so the user waits for
                            // the delayed check below to close it.
                            final ProgressDialog pdialog = ProgressDialog.show(ExtraRequestDoc.this, "Just one more moment", "Have fun while we complete your request...", false, false);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                public void run() {

                                    // Only the value 1 counts as sent; anything else, including a
                                    // send still running after 15 seconds, is reported as a
                                    // connection problem.
                                    if (Config.chk_emailsent == 1) {
                                        pdialog.dismiss();
                                        Toast.makeText(ExtraRequestDoc.this, "Success! Just A few more seconds while we move forward.", Toast.LENGTH_LONG).show();
                                        ExtraRequestDoc.this.finish();
                                    } else {
                                        pdialog.dismiss();
                                        Toast.makeText(ExtraRequestDoc.this, "Please Check Your Internet Connection !", Toast.LENGTH_LONG).show();

                                        // The error dialog leaves the activity open, so another
                                        // tap validates again and sends a new mail.
                                        final Dialog dialog = new Dialog(ExtraRequestDoc.this);
                                        dialog.setContentView(R.layout.dialog_internet_error);
                                        dialog.setTitle("Attention !");

                                        dialog.show();
                                    }
                                }
                            }, 15000);    // Check whether the mail was sent after 15 seconds

                        }//Last else closed

            }

        });
    }

    public String readAppFile(Context mycontext, String filename) {
        FileInputStream fis = null;
        try {
            fis = mycontext.openFileInput(filename);

            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);

            String receiveString = "";
            String searchString1 = "Name: ";
            String searchString2 = "Admission No: ";
            String searchString3 = "E-Mail: ";


            while ((receiveString = bufferedReader.readLine()) != null) {
                if (receiveString.contains(searchString1)){
                    readName = receiveString.substring(searchString1.length(),receiveString.length());              }
                else if (receiveString.contains(searchString2)){
                    readAdm = receiveString.substring(searchString2.length(),receiveString.length());
                }
                else if (receiveString.contains(searchString3)){
                    readEmail = receiveString.substring(searchString3.length(),receiveString.length());
                }
            }

        } catch (FileNotFoundException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }

        return "";
    }

}
