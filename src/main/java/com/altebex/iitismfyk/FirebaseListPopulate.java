/*
 * Lists the entries stored in Firebase Realtime Database under
 * DataBase/<Config.sem>/Subjects/<Config.downloadDatabaseCategory>, each a name and a url. A child
 * listener fills two position-matched lists (display names and name/url pairs) and rebuilds the
 * list view on each addition. Tapping a row copies its name and url into Config and opens
 * FirebaseListPopulateToDownload. A one-off value read closes the screen if nothing arrived, and
 * two timers show and then close an error dialog if loading stalls. Admins also get a form that
 * pushes new entries, and a list holding only the ACTIVATE_OUT_OF_ORDER name shows an out-of-order
 * dialog instead.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class FirebaseListPopulate extends AppCompatActivity {
    /**
     * Cleared in setTheAdapter once at least one name is listed.
     */
    boolean dbError=true;
    private String key;
    private RelativeLayout addBookDataLayout;
    private FirebaseDatabase mDatabase;
    private DatabaseReference mDataBaseRef;
    private ChildEventListener mChildEventListener;
    /**
     * Holds the display names, one per entry, in the same order as DataList, so row i of the view
     * and DataList.get(i) describe the same entry.
     */
    private List<String>users;
    private List<dbListData>DataList;
    private EditText mFirstName;
    private EditText mLastName;
    dbListData selectedItemData;
    private Button addButton;
    private ArrayAdapter<String> adapter;
    /**
     * Sentinel name: when it is the only entry at the location, the screen shows the out-of-order
     * dialog and closes.
     */
    private String ACTIVATE_OUT_OF_ORDER="ACTIVATE_OUT_OF_ORDER";
    Dialog errordialog;
    ProgressBar dbprgbar;

    private ListView mListView;
    @Override
    protected void onStop() {
        super.onStop();
        if(errordialog!=null)
        errordialog.dismiss();

    }

    @Override
    protected void onDestroy() {
        // Detaching the child listener keeps later database changes from calling back into this
        // destroyed activity.
        mDataBaseRef.removeEventListener(mChildEventListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_listpopulate_layout);

        errordialog=new Dialog(this);
        // The flag is static, so an earlier instance may have left it false; resetting it re-arms
        // the timeout check for this load.
        timed_out=true;

        mListView=(ListView)findViewById(R.id.listView);
        addButton=(Button)findViewById(R.id.sendButton);
        mFirstName=(EditText)findViewById(R.id.firstName);
        mLastName=(EditText)findViewById(R.id.lastName);
        TextView roulette=(TextView)findViewById(R.id.rdmtxt);
        roulette.setText("Choose Your Category");
        users=new ArrayList<String>();
        DataList=new ArrayList<dbListData>();

        key=null;

        dbprgbar=(ProgressBar)findViewById(R.id.dbloadprogressbar);//the progress bar
        dbprgbar.setIndeterminate(true);
        dbprgbar.setVisibility(View.VISIBLE);

        addBookDataLayout=(RelativeLayout)findViewById(R.id.admin_add_book_data);
        addBookDataLayout.setVisibility(View.GONE);
        mDatabase=FirebaseDatabase.getInstance();
         // For example, with Config.sem "3" and category "Maths" the path is
         // DataBase/3/Subjects/Maths.
         mDataBaseRef=mDatabase.getReference().child("DataBase").child(Config.sem).child("Subjects").child(Config.downloadDatabaseCategory);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                 @Override
                                                 public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                     // Safe to index DataList by row because addData
                                                     // appends to users and DataList together.
                                                     selectedItemData=DataList.get(i);
                                                     Config.downloadDatabaseSubCategory=selectedItemData.name;
                                                     Config.downloadFileUrl=selectedItemData.url;

                                                     startActivity(new Intent(FirebaseListPopulate.this,FirebaseListPopulateToDownload.class));

                                                 }
                                             });





        // The timers start before the listeners are attached, so the 30 s and 35 s delays count
        // from the start of the load.
        HandledbError();

        // Value events fire after the initial child events for the same location, so an empty
        // DataList here means the location had no entries and the screen closes.
        mDataBaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Tells the 30 s check that the database answered, so it stays silent even if the
                // list is empty.
                timed_out=false;
                if(DataList.size()<1)
                {
                    Toast.makeText(FirebaseListPopulate.this,"Unable To Display! Check Internet Connection.",Toast.LENGTH_SHORT).show();
                    finish();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Kept in a field so onDestroy can detach it.
        mDataBaseRef.addChildEventListener(mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                addData(dataSnapshot);
                setTheAdapter();

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // An edited entry is not updated in place; the screen closes instead.
                Toast.makeText(FirebaseListPopulate.this,"Some data was refreshed please reopen.",Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                removeData(dataSnapshot);

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                addData(dataSnapshot);
                setTheAdapter();


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FirebaseListPopulate.this,"Error Retreving Data(make sure of internet connectivity)\nTry Reopening ",Toast.LENGTH_LONG).show();

            }
        });
        // Only admins see the add-entry form.
        if(Config.isAdmin)
        {
            addBookDataLayout.setVisibility(View.VISIBLE);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String bookname= mFirstName.getText().toString();
                final String bookurl= mLastName.getText().toString();
                // The two text fields supply the entry's name and url.
                final dbListData newEntry=new dbListData (bookname,bookurl);
                AlertDialog.Builder builder=new AlertDialog.Builder(FirebaseListPopulate.this);
                builder.setTitle("Sure Add?");
                builder.setMessage(makePartBold("You Are About to add "+bookname+" to the Database",bookname));
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // push() stores the entry under a new generated key; the child listener
                        // then reports it and addData adds it to the list.
                        mDataBaseRef.push().setValue(newEntry);

                        mFirstName.setText("");
                        mLastName.setText("");
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
        if(isFinishing()){
            if(errordialog!=null)
            errordialog.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Called on every focus change; by then the layout has been measured, so its width and
        // height can size the background image.
        ManageBackground();
    }

    void ManageBackground() {
        final RelativeLayout relativeLayout=(RelativeLayout)findViewById(R.id.firebase_list_populate_relativelayout);
        // onlyScaleDown shrinks the image to fit the layout but never enlarges it, and
        // centerInside keeps its aspect ratio.
        Picasso.with(this).load(R.drawable.back_main).resize(relativeLayout.getWidth(),relativeLayout.getHeight()).onlyScaleDown().centerInside().into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                relativeLayout.setBackground(new BitmapDrawable(getResources(), bitmap));

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.d("TAG", "FAILED");

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d("TAG", "Prepare Load");

            }
        });
    }

    /**
     * Builds a new adapter over users on every call, so the view always mirrors the current names;
     * the progress bar is hidden once any name exists.
     */
    private void setTheAdapter() {
        dbListAdapter mydblistAdapter=new dbListAdapter(FirebaseListPopulate.this,users);
        mListView.setAdapter(mydblistAdapter);
        if(users.size()>0){
            dbprgbar.setEnabled(false);
            dbprgbar.setVisibility(View.GONE);
            dbError=false;
        }
        // The out-of-order case applies only when the sentinel is the single entry; with other
        // entries present it is listed as an ordinary name.
        if(users.size()==1&&users.get(0).equals(ACTIVATE_OUT_OF_ORDER))
        {
            final Dialog outoforderdialog = new Dialog(FirebaseListPopulate.this);
            outoforderdialog.setContentView(R.layout.dialog_out_of_order);
            outoforderdialog.setTitle("Sorry! Teomporarily Out.");
            outoforderdialog.show();
            Handler oooHandler=new Handler();
            // Closes the dialog and the activity after 5000 ms; cancelling the dialog earlier also
            // finishes the activity.
            oooHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    outoforderdialog.dismiss();
                    finish();
                }
            },5000);

            outoforderdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    /**
     * Static, so every instance shares it; each opening sets it back to true. Once the load has
     * answered, the timeout check skips the toast and error dialog.
     */
    static boolean timed_out=true;

    /**
     * Reads the children named name and url, matched case-insensitively, and appends one row; e.g.
     * {name: "Algebra", url: "u"} adds "Algebra" to users and ("Algebra", "u") to DataList. A
     * missing child leaves "" in its place.
     */
    void addData(DataSnapshot dataSnapshot)
    {
        key=dataSnapshot.getKey();
        String tempname="";
        String tempurl="";


        // Each entry adds one name and one DataList entry, "" for a missing child, so both lists
        // keep the same positions.
        for(DataSnapshot user:dataSnapshot.getChildren())
        {
            // Each child value is cast to String, so name and url must be stored as strings.
            String testDataString=(String)user.getValue();
            String key=user.getKey();
            if(key.equalsIgnoreCase("name"))
            {
                tempname=testDataString;
            }
            if(key.equalsIgnoreCase("url"))
            {
                tempurl=testDataString;
            }
        }
        users.add(tempname);
        dbListData db=new dbListData(tempname,tempurl);
        DataList.add(db);
        setTheAdapter();
    }
    /**
     * Takes the first child value as the name and the second as the url by position, not by key;
     * Firebase orders children by key, which puts name before url. users.remove drops the first
     * equal name, and DataList.remove drops an element only if dbListData.equals matches it.
     */
    void removeData(DataSnapshot dataSnapshot)
    {
        key=dataSnapshot.getKey();
        String tempname="";
        String tempurl="";


        int rotations=0;
        for(DataSnapshot user:dataSnapshot.getChildren())
        {
            rotations++;
            String testDataString = (String) user.getValue();
            if(rotations==1) {
                tempname = testDataString;
                users.remove(tempname);
            }
            else
          if(rotations==2)
            {
                tempurl = testDataString;
                // Resets the counter so any further children are read as another name/url pair.
                rotations=0;
            }
        }
        dbListData db = new dbListData(tempname, tempurl);
        DataList.remove(db);
        setTheAdapter();
    }
    /**
     * Schedules two checks: at 30 s, if nothing has loaded and no answer came, it shows a toast
     * and, while this window has focus, an error dialog; at 35 s, a still-showing dialog closes
     * along with the activity.
     */
    void HandledbError()
    {

        Handler dbloadedchkHandler=new Handler();
        dbloadedchkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both conditions are needed: an answer with an empty list is handled by the value
                // listener, which sets timed_out to false.
                if(DataList.size()<1&&timed_out)
                {
                    Toast.makeText(FirebaseListPopulate.this,"Request Timed-Out. Check Your Internet Connection",Toast.LENGTH_LONG).show();

                    if(hasWindowFocus()) {
                        dbprgbar.setVisibility(View.GONE);
                        errordialog.setContentView(R.layout.dialog_internet_error);
                        errordialog.setTitle("Error Fetching Data");
                        errordialog.show();
                    }

                }
                //unable to retreive data error
            }
        },30*1000);
        // Runs 5 s after the error dialog could appear, so the user sees it briefly before the
        // screen closes.
        dbloadedchkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(errordialog.isShowing()) {
                    errordialog.dismiss();
                    finish();
                }
            }
        },35*1000);
        // Dismissing the error dialog with back or an outside tap closes the activity.
        errordialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

    }
    /**
     * Bolds the first occurrence of boldPart; e.g. in "You Are About to add Algebra to the
     * Database" the span runs from index 21 to 28. Returns null when boldPart is absent.
     */
    SpannableStringBuilder makePartBold(String wholeString,String boldPart) {
        SpannableStringBuilder wordtoSpan;
        if(wholeString.contains(boldPart))
        {
            int start=wholeString.indexOf(boldPart);
            int end = start + boldPart.length();
            wordtoSpan = new SpannableStringBuilder(wholeString);
            StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
            wordtoSpan.setSpan(bss, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        }
        else
            wordtoSpan=null;
        return wordtoSpan;
    }

}
