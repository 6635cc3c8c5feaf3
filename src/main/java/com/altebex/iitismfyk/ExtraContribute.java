/*
 * Collects a document contribution from a student. The identity fields come from the app's
 * UserData.txt file and are locked; the user fills in room, document name and remarks, then
 * attaches one file through a system chooser. onActivityResult turns the picked URI into a path
 * and builds a per-pick storage name. When that file exists, it reveals the submit button.
 * Submitting uploads the file to Firebase Storage under ExtraContribute/, and a successful upload
 * pushes a notification record holding the form text and the download URL to the Realtime
 * Database. The fields section, title, sound, message and image carry values between these steps.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class ExtraContribute extends AppCompatActivity {
    /**
     * Name, admission number and email are filled from the user file and disabled, so only room,
     * document name and remarks are typed by the user.
     */
    EditText et_name, et_admno, et_room, et_email, et_bookname, et_remarks;
    /**
     * Set by readAppFile; they stay empty when the file is missing or a prefix is absent.
     * uploadedUrl is set only after a successful upload.
     */
    String readName = "", readAdm = "", readEmail = "", uploadedUrl = "";
    /**
     * b is the submit button, hidden and disabled until a file is fetched; b_attach validates the
     * form and then opens the chooser.
     */
    Button b,b_attach;
    FirebaseStorage storage;
    StorageReference storageRef;
    StorageReference imageRef;
    ProgressDialog progressDialog;
    /**
     * selectedFile is the content URI that putFile reads, while destination is used only to check
     * that the resolved path exists on disk.
     */
    Uri selectedFile;
    File destination;
    UploadTask uploadTask;
    String file_name;
    /**
     * Request code that onActivityResult matches to recognise the chooser's result.
     */
    private static final int SELECTED_FILE = 100;
    /**
     * Payload for sendNotificationToUsers. The submit dialog sets section, title and sound, and
     * the upload success callback fills message and image. urls is not assigned anywhere in this
     * class, so it is sent as an empty string.
     */
    String section = "AdminSubscription";
    String title = "";
    String message = "";
    String inNotificationWindow = "TRUE";
    String image = "";
    String sound = "";
    String urls = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_extras_contri);
        Context mycontext = getApplicationContext();
        String filename = "UserData.txt";
        // Fills readName, readAdm and readEmail before the fields below are populated from them;
        // the returned string is ignored.
        readAppFile(mycontext, filename);
        // Resets the shared mail-sent flag, the same one ExtraRequestDoc reads after its 15-second
        // wait; this screen never reads it.
        Config.chk_emailsent = 0;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        dialog.setTitle("Attention !");
        dialog.show();
        // Declared here as final so the submit handler's inner classes can capture it; it is only
        // shown after Continue.
        final Dialog dialog1 = new Dialog(this);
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

        et_name.setText(readName);
        et_admno.setText(readAdm);
        et_email.setText(readEmail);

        et_name.setEnabled(false);
        et_admno.setEnabled(false);
        et_email.setEnabled(false);

        // Focus goes to the room field, the first one the user must type.
        et_room.requestFocus();
        b_attach = (Button) findViewById(R.id.extra_attach);
        b = (Button) findViewById(R.id.extra_sell_btn);
        // Submit stays unavailable until onActivityResult confirms a fetched file.
        b.setEnabled(false);
        b.setVisibility(View.GONE);

        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        b_attach.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = et_name.getText().toString();
                String       admno = et_admno.getText().toString();
                String                       room = et_room.getText().toString();
                String                                bookname = et_bookname.getText().toString();
                String                                                remarks = et_remarks.getText().toString();
                String                                                                  email = et_email.getText().toString();
                View view = ExtraContribute.this.findViewById(android.R.id.content);

                // Checks run in order and only the first failure is reported; a 3-character
                // admission number stops at the admission message even if the email is also bad.
                // Remarks are never validated.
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
                }else

                {
                    // Reached only when every check passed; it may request the storage permission
                    // instead of opening the chooser.
                    ShowChooser();
                }
            }

        });

        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This confirm dialog is the only route to the upload; Cancel does nothing and
                // keeps the attached file.
                AlertDialog.Builder abc = new AlertDialog.Builder(ExtraContribute.this);
                abc.setTitle("Submit?");
                abc.setMessage("Tap 'Continue' to send the attached files to the developer.");
                abc.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The upload success callback reads these fields, so they must be
                                // set before uploadImage starts.
                                section = "AdminSubscription";
                                title = "Received a Contribution!";
                                sound = "alertsound";

                                // The upload runs only after a file was fetched; the flag is never
                                // reset, so a later submit uploads the current selection again.
                                // Its success callback sends the notification with the file's URL.
                                if (filefethsuccessful) {
                                    uploadImage();
                                }

                                // The thank-you dialog appears at once, while the upload may still
                                // be running; cancelling it by back or an outside touch finishes
                                // the activity.
                                dialog1.setContentView(R.layout.thankyou);
                                dialog1.setTitle("Thank You");
                                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog1.dismiss();
                                        finish();
                                    }
                                });
                                dialog1.show();


                            }
                        }

                );
                abc.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }

                );

                abc.show();
            }

        });

        // isFinishing is true here only if finish was already requested during onCreate, and then
        // both dialogs are dismissed.
        if (isFinishing() && dialog != null) {
            dialog.dismiss();
        }
        if (isFinishing() && dialog1 != null) {
            dialog1.dismiss();
        }

    }//End of OnCreate()


    final int FILE_SELECT_CODE = 0;

    /**
     * Scans the private app file line by line. A line containing "Name: " has its first six
     * characters dropped, so "Name: abc" gives "abc", and the other two prefixes work the same
     * way. The checks are tried in order, so a line holding both "Name: " and "E-Mail: " only sets
     * readName. Later matches overwrite earlier ones, read errors are swallowed so the fields keep
     * their values, and the return value is always empty.
     */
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
                if (receiveString.contains(searchString1)) {
                    readName = receiveString.substring(searchString1.length(), receiveString.length());
                } else if (receiveString.contains(searchString2)) {
                    readAdm = receiveString.substring(searchString2.length(), receiveString.length());
                } else if (receiveString.contains(searchString3)) {
                    readEmail = receiveString.substring(searchString3.length(), receiveString.length());
                }
            }

        } catch (FileNotFoundException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }

        return "";
    }

    /**
     * Set in onActivityResult when the resolved path exists on disk; the submit handler uploads
     * only while it is true.
     */
    boolean filefethsuccessful = false;

    /**
     * Writes one new child with a push-generated key under Config.NotificationRef, storing orderId
     * as the subscription field. The sender text is read from the form at call time, and the
     * write's outcome is not observed.
     */
    public void sendNotificationToUsers(String orderId, String pushTitle, String pushMessage, String inNotificationWindow, String image, String sound, String url) {

        FirebaseDatabase adminNotificationReference = FirebaseDatabase.getInstance();
        DatabaseReference databaseNotificationReference = adminNotificationReference.getReference().child(Config.NotificationRef);

        Map notification = new HashMap<>();
        notification.put("SENDER - ADMNO", et_name.getText().toString() + " - " + et_admno.getText().toString());
        notification.put("subscription", orderId);
        notification.put("title", pushTitle);
        notification.put("message", pushMessage);
        notification.put("image", image);
        notification.put("inNotificationWindow", inNotificationWindow);
        notification.put("sound", sound);
        notification.put("url", url);
        databaseNotificationReference.push().setValue(notification);

    }

    void ShowChooser() {
        // On API 23 and later without storage write permission, this only requests it with code 1
        // and does not open the chooser.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            // Accepts any MIME type from any app that can return an openable content URI.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            try {
                startActivityForResult(
                        Intent.createChooser(intent, "Select a File"),
                        SELECTED_FILE
                );
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "Please install a File Manager.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser's request code is handled; a cancelled pick, where resultCode is not
        // OK, changes nothing.
        switch (requestCode) {
            case SELECTED_FILE:
                String result = "";
                if (resultCode == RESULT_OK) {
                    selectedFile = data.getData(); //The uri with the location of the file
                    String selectedFilePath = null;
                    try {
                        // The resolved path serves only for naming and the existence check; the
                        // upload itself reads the URI.
                        selectedFilePath = PathUtil.getPath(this, selectedFile);

                        String delims = "[/]";
                        String[] tokens = selectedFilePath.split(delims);
                        // Keeps the last path segment, cut to its final six characters:
                        // /sdcard/Download/report.pdf gives report.pdf, then rt.pdf, which is also
                        // the text the user sees.
                        file_name = tokens[tokens.length - 1];
                        if (file_name.length() > 6) {
                            file_name = file_name.substring(file_name.length() - 6);
                        }

                        result = file_name;
                        // The storage name becomes "<name> - <admno> - <pick time> - <last 6
                        // chars>", so two picks never map to the same storage path.
                        file_name = readName + " - " + readAdm + " - " + System.currentTimeMillis() + " - " + file_name;
                    } catch (URISyntaxException e) {
                        Toast.makeText(this, "Unknown Error !", Toast.LENGTH_LONG).show();
                    } finally {
                        // Runs whether or not the path lookup threw; the existence check below
                        // decides whether the pick counts.
                        destination = new File(selectedFilePath);

                        try {
                            if (destination.exists()) {
                                Toast.makeText(this, "Success Fetching File !", Toast.LENGTH_LONG).show();
                                filefethsuccessful = true;
                                // The field shows the short six-character tail, while the toast
                                // below shows the full storage name.
                                EditText et_selectedFileName = (EditText) findViewById(R.id.selectedfilename);
                                et_selectedFileName.setText("File Selected: " + result);
                                Toast.makeText(this, "File Selected: " + file_name, Toast.LENGTH_LONG).show();
                                // Revealing submit is the only way the user can reach uploadImage.
                                b.setEnabled(true);
                                b.setVisibility(View.VISIBLE);
                                b_attach.setText("ATTACH DIFFERENT FILE");
                            } else {
                                Toast.makeText(this, "Error In Fetching !", Toast.LENGTH_SHORT).show();
                            }
                        }catch(Exception e) {
                            Toast.makeText(this, "Error In Preview !", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    public void uploadImage() {
        // The object lands under ExtraContribute/ with the per-pick name, so each new pick creates
        // a separate object.
        imageRef = storageRef.child("ExtraContribute/" + file_name);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMax(100);
        progressDialog.setMessage("Uploading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        // Made non-cancelable so only the failure or success listener can close it.
        progressDialog.setCancelable(false);

        uploadTask = imageRef.putFile(selectedFile);

        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Percentage of bytes sent: 512 of 2048 bytes gives 25.0, shown as 25 on the bar.
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                progressDialog.setProgress((int) progress);
            }
        });

        // On failure no notification is written; only the progress dialog closes.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(ExtraContribute.this, "Error in uploading!", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // This download URL becomes both the image field and the File line of the message.
                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                Toast.makeText(ExtraContribute.this, "Upload successful", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                uploadedUrl = downloadUrl.toString();
                image = uploadedUrl;
                // Built from the form when the upload completes, so it reflects the fields at that
                // moment, plus this device's Firebase instance ID token.
                message = "Name of User : " + et_name.getText().toString() + "\nAdmission No : " + et_admno.getText().toString() +
                        "\nRoom No : " + et_room.getText().toString() + "\nEmail id : " + et_email.getText().toString() + "\nContributing Document : " + et_bookname.getText().toString() +
                        "\nRemarks : " + et_remarks.getText().toString() + "\nFile : " + image + "\nFirebaseInstanceId : "+ FirebaseInstanceId.getInstance().getToken();
                // The fourth argument is the literal "TRUE" rather than the inNotificationWindow
                // field, which holds the same value here.
                sendNotificationToUsers(section, title, message, "TRUE", image, sound, urls);
            }
        });
    }
}
