/*
 * Builds a notification from a form, optionally with an image uploaded to Firebase Storage, and
 * passes the finished fields to a confirmation dialog. onCreate binds the views, sets the initial
 * hidden state, and attaches a listener to the premium credentials node. That listener fills the
 * shared static user with the name and section whose ID matches PremiumLogin.id. Picking an image
 * runs ShowChooser, then onActivityResult, then a confirm dialog, then uploadImage, whose success
 * puts the download URL in the image field. The send button copies the form into the payload
 * fields, runs validateData and only then opens the dialog; sendNotificationToUsers is the static
 * writer that pushes one record.
 */
package com.altebex.iitismfyk;

import android.Manifest;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class SendingNotifications extends AppCompatActivity {

    /**
     * Set from the picker result in onActivityResult and read by uploadImage as the file to
     * upload, so an upload needs a successful pick first.
     */
    Uri selectedImage;
    StorageReference imageRef;
    UploadTask uploadTask;
    /**
     * Storage file name built in onActivityResult as "name - section - tail", where the tail is at
     * most the last six characters of the picked file's name.
     */
    String img_name;




    /**
     * Static, so every instance of this activity shares one profile. The listener in
     * fetchPremiumUserData fills it, and both sendNotificationToUsers and the image naming read
     * its name and Section.
     */
    static UserProfile user = new UserProfile();
    //Firebase
    FirebaseStorage storage;
    StorageReference storageRef;
    FirebaseDatabase mfirebase ;
    DatabaseReference mref;
    ChildEventListener mChildEventListener;

    //XML Related
    Button sendbtn,uploadbtn;
    ImageView prev_imgview;
    ProgressDialog progressDialog;

    EditText et_title , et_message , et_url,et_image;
    Spinner spin_seg;
    RadioButton radio_sound_imp , radio_sound_alert,radio_sound_reg;
    CheckBox chkbx_advancedopt,chkbx_img,chkbx_url;

    //Final Data Post variables to sent to server
    String section = "JunkMessages" ;
    /**
     * These fields are overwritten from the form on each send click, and validateData reads them
     * rather than the views.
     */
    String title = "";
    String message = "";
    String inNotificationWindow = "TRUE";
    String image = "";
    String sound = "" ;
    String urls = "";
    /**
     * Set together with sound from the radio buttons. If no sound button is checked, it keeps
     * whatever value it had before.
     */
    String priority = "Normal";

    /**
     * Becomes true only when the picked path exists as a file, and both upload confirm handlers
     * check it before calling uploadImage. It is never reset to false.
     */
    boolean imagefetchissuccessful=false;

    //Final Data Post End



    File destination;
    /**
     * Request code passed to startActivityForResult in ShowChooser and matched by the switch in
     * onActivityResult.
     */
    private static final int SELECT_PHOTO = 100;

    @Override
    protected void onDestroy() {
        // mref and mChildEventListener are both assigned during onCreate, and removing the
        // listener here stops further onChildAdded calls once the activity is gone.
        mref.removeEventListener(mChildEventListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_sending_notifications);

        //Firebase
        mfirebase = FirebaseDatabase.getInstance();
        // Every direct child of this node is treated as one user record by the listener that
        // fetchPremiumUserData attaches next.
        mref = mfirebase.getReference().child(Config.premiumCredentialsRef);
        fetchPremiumUserData();

        storage = FirebaseStorage.getInstance();
        storageRef=storage.getReference();


        sendbtn = (Button)findViewById(R.id.btn_send_noti);
        uploadbtn = (Button)findViewById(R.id.btn_noti_upload);
        prev_imgview = (ImageView)findViewById(R.id.noti_img_prev);

        spin_seg =(Spinner)findViewById(R.id.not_lay_segment);

        et_title= (EditText)findViewById(R.id.et_title);
        et_message = (EditText)findViewById(R.id.et_message);

        et_image = (EditText)findViewById(R.id.et_imgurl);
        et_title = (EditText)findViewById(R.id.et_title);

        et_url = (EditText)findViewById(R.id.et_url);

        chkbx_advancedopt = (CheckBox) findViewById(R.id.chkbx_advancedopt);
        chkbx_url = (CheckBox)findViewById(R.id.chkbx_url);
        chkbx_img = (CheckBox)findViewById(R.id.chkbx_img);

        radio_sound_alert = (RadioButton)findViewById(R.id.radio_sound_alert);
        radio_sound_reg = (RadioButton)findViewById(R.id.radio_sound_reg);
        radio_sound_imp = (RadioButton)findViewById(R.id.radio_sound_imp);


        ArrayAdapter<CharSequence> secadapter = ArrayAdapter.createFromResource(this
                ,R.array.NotificationsegmentList,android.R.layout.simple_spinner_item);
        secadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin_seg.setAdapter(secadapter);

        // The regular sound starts checked, so a send click without changes gives sound "regsound"
        // and priority "Regular".
        radio_sound_reg.setChecked(true);

        final LinearLayout advcont = (LinearLayout)findViewById(R.id.advanced_opt_container);
        // Everything optional starts hidden to match the unchecked checkboxes. The listeners below
        // toggle each part between VISIBLE and GONE.
        advcont.setVisibility(View.GONE);


        et_image.setVisibility(View.GONE);
        et_url.setVisibility(View.GONE);

        final RelativeLayout imglay = (RelativeLayout)findViewById(R.id.noti_img_lay);
        imglay.setVisibility(View.GONE);

        // The upload button stays disabled until the user cancels the confirm dialog after a pick,
        // which offers a later upload. A successful upload disables it again.
        uploadbtn.setEnabled(false);


        chkbx_advancedopt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(chkbx_advancedopt.isChecked())
                    advcont.setVisibility(View.VISIBLE);
                else
                    advcont.setVisibility(View.GONE);
            }
        });
        chkbx_img.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box both reveals the preview area and opens the picker. Unchecking
                // only hides it, and the image URL is then ignored because the send handler sets
                // image to "" when the box is unchecked.
                if(chkbx_img.isChecked()){
                    imglay.setVisibility(View.VISIBLE);
                    ShowChooser();
                }
                else
                    imglay.setVisibility(View.GONE);
            }
        });
        chkbx_url.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(chkbx_url.isChecked())
                    et_url.setVisibility(View.VISIBLE);
                else
                    et_url.setVisibility(View.GONE);
            }
        });

        uploadbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SendingNotifications.this);
                builder.setTitle("Sure Upload?");
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog appears even before any image was picked. Confirm does
                        // nothing in that case because the flag is still false.
                        if(imagefetchissuccessful) {
                            uploadImage();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating Data to sent

                title = et_title.getText().toString();
                message = et_message.getText().toString();



                // The spinner text is matched against fixed labels. For example "Class
                // Representatives" gives "PremiumSubscription", "My Section" gives the fetched
                // user's Section, and any other label gives "JunkMessages".
                String spinner_item = String.valueOf(spin_seg.getSelectedItem());
                if(spinner_item.equals("My Section"))
                    section = user.Section;
                else if(spinner_item.equals("Class Representatives"))
                    section = "PremiumSubscription";
                else if(spinner_item.equals("Admin(s)/Developer"))
                    section = "AdminSubscription";
                else
                    section = "JunkMessages";

                if(chkbx_img.isChecked())
                image = et_image.getText().toString();
                else
                image = "";

                if(radio_sound_imp.isChecked()) {
                    sound = "impsound";
                    priority = "Important";
                }
                else if(radio_sound_alert.isChecked()) {
                    sound = "alertsound";
                    priority = "Alert";
                }
                else if(radio_sound_reg.isChecked()) {
                    sound = "regsound";
                    priority = "Regular";
                }
                else
                    sound = "Default";

                if(chkbx_url.isChecked()) {
                    String u = et_url.getText().toString();
                    if(u.contains("https://") || u.contains("http://"))
                        urls = u;
                    else
                        urls = "https://"+u;
                }
                else
                    urls = "";

                // Nothing is sent from here. A passing check only opens the confirmation dialog,
                // and a failing one leaves an error on the first bad field.
                boolean dataisfine = validateData();

                if(dataisfine)
                {
                    showconfdialog();
                }




            }
        });

    }

    /**
     * Writes one notification record under Config.NotificationRef. The sender field joins the
     * static user's name and Section, so it shows whatever fetchPremiumUserData has filled in so
     * far, and the subscription key carries the section name chosen on the form.
     */
    public static void sendNotificationToUsers(final String section, final String title,
                                               final String message, final String inNotificationWindow, final String image ,
                                               final String sound ,final  String url)
    {

        FirebaseDatabase ref = FirebaseDatabase.getInstance();
        DatabaseReference notifications;

        //TODO Check Whether the Notification Sent Successfully and respond accordingly
        //TODO Check Notification Structure in the database


            notifications = ref.getReference().child(Config.NotificationRef);
            Map notification = new HashMap();
            notification.put("SENDER - SECTION", user.name+" - "+user.Section);
            notification.put("subscription", section);
            notification.put("title", title);
            notification.put("message", message);
            notification.put("image", image);
            notification.put("inNotificationWindow", inNotificationWindow);
            notification.put("sound", sound);
            notification.put("url", url);
            // push() creates a new child with a unique generated key, so each call adds a separate
            // record instead of overwriting an earlier one.
            notifications.push().setValue(notification);
    }

    public void fetchPremiumUserData(){
        // onChildAdded runs once for each existing user record and again for every record added
        // later. Each call rescans a single record; the listener stays attached until onDestroy.
        mref.addChildEventListener(mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // These locals restart for each record, so one record's name or ID never carries
                // over to the next.
                String tempname = "" ,tempid ="",tempsec = "";




                for( DataSnapshot usersnap : dataSnapshot.getChildren())
                {
                    String testDataString = (String)usersnap.getValue();
                    String key = usersnap.getKey();
                    // Empty values are skipped, and each one shows its own toast. A section is a
                    // single letter, so one character is a value. Every child value is cast to
                    // String, so non-string values are not expected here.
                    if(testDataString.length() < 1)
                        Toast.makeText(SendingNotifications.this, "Error Fetching Data!", Toast.LENGTH_LONG).show();
                    else
                    {

                        if(key.equalsIgnoreCase("Name"))
                            tempname = testDataString;
                        if(key.equalsIgnoreCase("ID"))
                            tempid = testDataString;
                        if(key.equalsIgnoreCase("Section"))
                        {
                            tempsec = testDataString;

                            // The match happens when the Section key is reached, so it uses the
                            // Name and ID already seen in the loop. A record whose Section comes
                            // before its ID is compared with an empty ID.
                            if(PremiumLogin.id.equals(tempid))
                            {
                                user.name = tempname;
                                user.Section = tempsec;
                                // The break ends the scan of this record once the profile is set.
                                // Later records can still overwrite the profile if their ID also
                                // matches.
                                break;
                            }
                        }
                    }
                }
                System.out.println(">>>>> Name: "+user.name+" Section "+user.Section);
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
                // A cancelled listener, for example when the read is refused, closes the activity,
                // so the form is never usable without access to the credentials node.
                Toast.makeText(SendingNotifications.this, "Error in Authentication", Toast.LENGTH_LONG).show();
                finish();

            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so at most one field gets an error per
     * click. Minimum lengths: title 2, message 5, image URL 11 when its box is checked, link 11
     * when its box is checked. Example: title "Hi" and message "Class" pass with both boxes
     * unchecked.
     */
    boolean validateData(){

        if(title.length()<2)
            et_title.setError("Invalid Title");
        else if(message.length()<5)
            et_message.setError("Invalid Message");
        else if(chkbx_img.isChecked() && image.length()< 11)
            et_image.setError("Invalid URL for image");
        else if(chkbx_url.isChecked() && urls.length()< 11)
            et_url.setError("Invalid URL");
        else
            return true;

        return false;
    }

    void showconfdialog(){

        FragmentManager fragmentManager = getFragmentManager();
        // Argument order here is section, title, message, sound, image, urls, which differs from
        // the parameter order of sendNotificationToUsers.
        DialogFragment newFragment = DialogConfSendNotification.newInstance(section,title,message,sound,image,urls);
        newFragment.show(fragmentManager, "Dialog TAG");
    }

    public void uploadImage()
    {
        // The path depends on img_name and selectedImage from a completed pick. Two picks that
        // produce the same name by the same user write to the same storage path.
        imageRef =storageRef.child("Notification_Images/"+img_name);
        progressDialog = new ProgressDialog(SendingNotifications.this);
        progressDialog.setMax(100);
        progressDialog.setMessage("Uploading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        // Not cancelable, so the dialog stays until the failure or success listener dismisses it.
        progressDialog.setCancelable(false);



        //Uploading
        uploadTask = imageRef.putFile(selectedImage);
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Progress is a percentage that matches setMax(100). Example: 512 of 2048 bytes
                // sent gives 100.0 * 512 / 2048 = 25.
                double progress = (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                progressDialog.setProgress((int) progress);

            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Toast.makeText(SendingNotifications.this, "Error in uploading!", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();

            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot){

                Uri downloadUrl = taskSnapshot.getDownloadUrl();
                Toast.makeText(SendingNotifications.this, "Upload successful", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                // After success, the image field holds the download URL and is locked against
                // editing. That URL becomes the image value at send time while the image box is
                // checked.
                uploadbtn.setEnabled(false);
                et_image.setEnabled(false);
                et_image.setText(downloadUrl.toString());

            }
        });
    }


    void ShowChooser() {

        // The chooser opens when write-storage permission is granted (always below SDK 23).
        // Otherwise this call only requests the permission and nothing is picked.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        } else
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            try {
                startActivityForResult(Intent.createChooser(intent, "Select a File"),SELECT_PHOTO);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "Please install a File Manager.",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

        final int FILE_SELECT_CODE = 0;
        @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only SELECT_PHOTO results are handled. Any other request code only goes to the
        // superclass.
        switch (requestCode) {
            case SELECT_PHOTO:

                if (resultCode == RESULT_OK) {
                    selectedImage = data.getData();
                    //Get the path to the selected Image
                    String sourcePath = null;
                    try {
                        // The content URI is turned into a file path so it can be split into a
                        // name here and checked with File.exists() below.
                        sourcePath = PathUtil.getPath(this, selectedImage);
                        String imagename[] = sourcePath.split("/");
                        img_name = imagename[imagename.length - 1];

                        // Keeps the last six characters. For example "photo1234.png" becomes
                        // "34.png", then "Name - Section - 34.png" after the prefix below.
                        if (img_name.length() > 6)
                            img_name = img_name.substring(img_name.length() - 6);

                        img_name = user.name+" - "+user.Section+" - "+img_name;


                    } catch (URISyntaxException e) {
                        Toast.makeText(this, "Unknown Error !", Toast.LENGTH_LONG).show();
                    }
                    finally {
                        //Preview Image
                        try {
                            // This runs even after a URISyntaxException. sourcePath is then still
                            // null, new File(null) throws NullPointerException, and the outer
                            // catch shows "Error In Preview !".
                            destination = new File(sourcePath);

                            if (destination.exists()) {

                                Toast.makeText(this, "Success Fetching File !", Toast.LENGTH_LONG).show();
                                imagefetchissuccessful = true;

                                // The preview is fitted inside a 187 by 150 box while keeping its
                                // aspect ratio. onlyScaleDown means smaller images are never
                                // enlarged.
                                Picasso.with(this)
                                        .load(destination)
                                        .resize(187, 150)
                                        .onlyScaleDown()
                                        .centerInside()
                                        .into(prev_imgview);

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("Sure Upload?");
                                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(imagefetchissuccessful) {
                                            uploadImage();
                                        }
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Cancelling now leaves the upload button enabled, so the
                                        // same picked file can be uploaded later through its own
                                        // confirm dialog.
                                        uploadbtn.setEnabled(true);
                                    }
                                });

                                builder.show();
                            } else {
                                Toast.makeText(this, "Error In Preview !", Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(this, "Error In Preview !", Toast.LENGTH_SHORT).show();
                        }

                    }


                }





                break;
        }
    }

}
