/*
 * Collects a senior's details and an optional photo, and appends them as a text record to a file
 * in the app's private storage. The image button opens a system picker; onActivityResult resolves
 * the chosen Uri to a path, copies the file into Config.seniorDataFileLocation under a name
 * prefixed by the senior's name, recompresses it and shows a preview. The done button then writes
 * a record that includes the copied image name, or "#" when no image was chosen, sets the result
 * and finishes. The shared fields nsnr, imgfilename, source and destination carry state between
 * these steps, so the image must be picked before the record is saved for its name to appear.
 */
package com.altebex.iitismfyk;

import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class AddSeniorDatabse extends AppCompatActivity implements ComponentCallbacks2{

    String FirebaseID=FirebaseInstanceId.getInstance().getToken();


    private static final int RESULT_DONE_SAVING = 0;

    /**
     * Ends every appended record, so consecutive records in the file can be told apart by the line
     * "[END]:[SeniorData]".
     */
    private static final String EOF = "[END]:["+"SeniorData"+"]" ;

    EditText et_snr_name,et_snr_place,et_snr_branch,et_snr_mob,et_snr_rem;
    RadioGroup rg_yr;
    RadioButton rb_yr;
    ImageView plshldr;//default placeholder
    String nsnr;//senior name, used as prefix of the image file name

    Button btn_Addimg,btn_done;

    /**
     * This is opened through openFileOutput, so it lives in the app's private files directory, not
     * in external storage.
     */
    final String filename = "SeniorDataFile.txt";

    /**
     * The "#" values mark fields not yet filled; imgfilename stays "#" unless a picked image
     * resolves to a path.
     */
    String imgfilename = "#";
    String snr_name = "#";
    String snr_place = "#";
    String snr_branch = "#";
    String snr_mob = "#";
    String snr_rem = "#";
    String snr_yr = "#";

    List<SnrProfile> datalist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_senior);

        datalist= new ArrayList<>();

        btn_Addimg=(Button) findViewById(R.id.bttn_snr_img);
        btn_done=(Button) findViewById(R.id.bttn_snr_add);
        et_snr_name=(EditText) findViewById(R.id.snr_name) ;
        et_snr_place=(EditText) findViewById(R.id.snr_place) ;
        et_snr_branch=(EditText) findViewById(R.id.snr_branch) ;
        et_snr_mob=(EditText) findViewById(R.id.snr_mob) ;
        et_snr_rem=(EditText) findViewById(R.id.snr_rem) ;
        plshldr=(ImageView) findViewById(R.id.img_preview) ;

        rg_yr=(RadioGroup)findViewById(R.id.snr_rg);


        btn_Addimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read here because fetch_Source_Destination_Paths_and_Filename uses
                // it as the image file prefix; at least 2 characters are required.
                nsnr=et_snr_name.getText().toString();
                if (nsnr.length()<2) Toast.makeText(AddSeniorDatabse.this,"Atleast add Name !",Toast.LENGTH_LONG).show();
                // Ask for permission to write in External Storage (granted at install below 23)
                else if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(AddSeniorDatabse.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // This branch only asks for the permission (request code 1); the chooser opens
                    // through the else branch on a later tap, once the permission is granted.
                    ActivityCompat.requestPermissions(AddSeniorDatabse.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                } else {
                    showFileChooserAndCopy();
                }
                }
            });

            btn_done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The year saved is the trimmed label of the radio button currently
                        // checked in the group.
                        int yrbtn=rg_yr.getCheckedRadioButtonId();
                        rb_yr=(RadioButton) findViewById(yrbtn);
                        snr_yr=rb_yr.getText().toString().trim();
                        snr_name=et_snr_name.getText().toString();
                        snr_place=et_snr_place.getText().toString();
                        snr_branch=et_snr_branch.getText().toString();
                        snr_mob=et_snr_mob.getText().toString();
                        snr_rem=et_snr_rem.getText().toString();
                        // Saving needs at least 3 characters, one more than the image button
                        // requires.
                        if (snr_name.length()>2){
                            // Each field goes on its own line with the end marker last, e.g.
                            // "Name: Ab", "Place: X", ..., "ImageReference:Ab_pic.png", "Year:2",
                            // then the marker line.
                            String DataString="\nName: "+ snr_name +"\nPlace: "+ snr_place+
                                    "\nBranch: "+ snr_branch+"\nMobile: "+ snr_mob+
                                    "\nRemarks:"+snr_rem+
                                    "\nImageReference:"+imgfilename+
                                    "\nYear:"+snr_yr+
                                    "\n"+EOF;
                            try {
                                AppendToPrivateFile(filename,DataString);
                            } catch (IOException e) {
                                Toast.makeText(AddSeniorDatabse.this,"Error Writing File !",Toast.LENGTH_SHORT).show();
                            }
                            Toast.makeText(AddSeniorDatabse.this,"Save Successful !",Toast.LENGTH_SHORT).show();
                            // The caller receives RESULT_DONE_SAVING (0) as the result code of
                            // this activity.
                            setResult(RESULT_DONE_SAVING);
                            finish();
                        }else Toast.makeText(AddSeniorDatabse.this,"Enter a longer Name!",Toast.LENGTH_SHORT).show();
                    }
                });


    }//onCreate

    /**
     * Copies in 1024-byte chunks until read() returns -1 at end of stream; the nested finally
     * blocks close the output and then the input even when a read or write throws, and any
     * existing dst is overwritten.
     */
    void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while( (len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();

        }

    }

    /******************************** FILE PICKER ************************************/
    //***********************************************************************************/

private static final int FILE_SELECT_CODE = 0;



    private void showFileChooserAndCopy() {
        // Use the GET_CONTENT intent
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File"),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Set by fetch_Source_Destination_Paths_and_Filename and read by onActivityResult; a null
     * source means the chosen Uri gave no usable path.
     */
    File destination;
    File source;

    /**
     * The Uri is turned into a file path with PathUtil; a URISyntaxException is ignored and leaves
     * the path null. The last path segment is prefixed with the senior's name: for example,
     * "/sdcard/DCIM/pic.png" with name "Ab" becomes "Ab_pic.png" inside
     * Config.seniorDataFileLocation, and mkdirs creates that directory if it is absent.
     */
    void fetch_Source_Destination_Paths_and_Filename (Uri uri){
        String sourcePath = null;
        try {
            sourcePath = PathUtil.getPath(this, uri);
        } catch (URISyntaxException e) {
        }
        // With no path there is nothing to copy; onActivityResult then stops.
        if (sourcePath == null) {
            Toast.makeText(this,"Unknown Error !",Toast.LENGTH_LONG).show();
            source = null;
            return;
        }
        String[] pathSegments = sourcePath.split("/");
        String nme = pathSegments[pathSegments.length - 1];
        imgfilename = nsnr+"_"+nme;
        File savefiledir = new File(Config.seniorDataFileLocation);
        savefiledir.mkdirs();
        destination = new File(savefiledir, imgfilename);
        source = new File(sourcePath);
        System.out.println(">>>> "+imgfilename+" * "+sourcePath+" * "+destination.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FILE_SELECT_CODE:
                // Only a successful pick is handled; a cancelled picker leaves imgfilename and the
                // preview unchanged.
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    // Get the path
                    fetch_Source_Destination_Paths_and_Filename(uri);
                    if (source == null) {
                        break;
                    }
                    try {
                        copy(source,destination);
                    } catch (IOException e) {
                        System.out.println(">>>>> Error Copy: "+e);
                        Toast.makeText(this,"Error Fetching File !\nMake sure it's in Internal Storage ",Toast.LENGTH_LONG).show();
                    }
                    finally {
                        // The finally block runs whether or not the copy threw, so the existence
                        // of the destination alone decides between the success toast and the
                        // preview error.
                        if (destination.exists())Toast.makeText(this,"Success Fetching File !",Toast.LENGTH_LONG).show();
                        try{
                            if (destination.exists()) {
                                // The copied image is decoded, recompressed as JPEG at quality 40
                                // into the same destination file, overwriting the raw copy, and
                                // then shown in the placeholder view.
                                Bitmap myBitmap = BitmapFactory.decodeFile(destination.getAbsolutePath());
                                OutputStream output = new FileOutputStream(destination);
                                myBitmap.compress(Bitmap.CompressFormat.JPEG, 40, output);
                                plshldr.setImageBitmap(myBitmap);
                            } else Toast.makeText(AddSeniorDatabse.this,"Error In Preview !",Toast.LENGTH_SHORT).show();
                        }catch(Exception e2) {
                            Toast.makeText(AddSeniorDatabse.this,"Error In Preview !",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    /***************************************************************************************************/
/******************************** LIFECYCLE ************************************/
//***********************************************************************************/

    @Override
    public void onTrimMemory(int level) {
        // Determine which lifecycle or system event was raised.
        switch (level) {

            // As in the other activities, each level ends in a bare break, so nothing is released.
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                break;

            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                break;

            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                break;

            default:
                break;
        }
    }


    /******************************** FILE HANDLING ************************************/
//***********************************************************************************/

    void AppendToPrivateFile(String Filename, String File_Contents) throws IOException {
        // Records accumulate because an existing file is opened in append mode; a missing file is
        // created instead.
        FileOutputStream outputStream;

        try {
            if (fileExistInInternal(Filename)) outputStream = openFileOutput(Filename, Context.MODE_APPEND);
            else outputStream = openFileOutput(Filename, Context.MODE_PRIVATE);//create the file when not found
            outputStream.write(File_Contents.getBytes());
            outputStream.close();
        } catch (Exception e) {
            // Any failure is printed and absorbed here, so the method returns normally and the
            // caller's IOException handler is not reached from this block.
            e.printStackTrace();
        }

    }
    /**
     * Looks in the same private files directory that openFileOutput writes to, so the result
     * matches the file AppendToPrivateFile would append to.
     */
    public boolean fileExistInInternal(String fname){
        File file = getBaseContext().getFileStreamPath(fname);
        return file.exists();
    }


}
