/*
 * Shows the download entries stored under one Firebase Realtime Database node and opens
 * DownloadFile for the entry the user taps. The node is picked by Config.sem,
 * Config.downloadDatabaseCategory and Config.downloadDatabaseSubCategory. A one-shot value
 * listener and a child listener share that reference. Child additions and removals update two
 * parallel lists, users (display names) and DataList (name/url pairs), and then rebuild the
 * adapter. HandledbError starts a 30 s timeout check and a 35 s dialog close, which share the
 * static timed_out flag and errordialog with the listeners. Admins also get a form that pushes a
 * new name/url entry to the same node once they confirm it.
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
import java.util.Iterator;
import java.util.List;

public class FirebaseListPopulateToDownload extends AppCompatActivity {
    private FirebaseDatabase mDatabase;
    private DatabaseReference mDataBaseRef;
    private ChildEventListener mChildEventListener;
    /**
     * Sentinel entry name: when the node holds exactly one entry with this name, setTheAdapter
     * shows an out-of-order dialog and closes the screen.
     */
    private String ACTIVATE_OUT_OF_ORDER = "ACTIVATE_OUT_OF_ORDER";
    private ListView mListView;
    private Button addButton;
    private EditText mFirstName;
    private EditText mLastName;
    private RelativeLayout addBookDataLayout;
    /**
     * This is static, and each opening of this activity sets it back to true. The 30 s check
     * shows the error only while it is still true.
     */
    static boolean timed_out=true;
    /**
     * Indeterminate spinner that stays visible until setTheAdapter first sees a non-empty users
     * list.
     */
    ProgressBar dbprgbar;
    /**
     * Created in onCreate and shared by the 30 s timeout check, the 35 s auto-close and onStop, so
     * all three act on the same dialog.
     */
    Dialog errordialog;
    boolean dbError=true;

    dbListData selectedItemData;
    /**
     * users and DataList are appended together in addData, so index i in the list view (built from
     * users) matches DataList.get(i).
     */
    private List<String> users;
    private List<dbListData> DataList;
    private ArrayAdapter<String> adapter;
    private String key;


    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the error dialog when the screen stops, so it is not left attached to a window
        // that is going away.
        if(errordialog!=null)
            errordialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the child listener kept in mChildEventListener, so database changes no
        // longer reach a destroyed activity.
        mDataBaseRef.removeEventListener(mChildEventListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_listpopulate_layout);
        errordialog=new Dialog(this);
        timed_out=true;


        mListView = (ListView) findViewById(R.id.listView);
        addButton=(Button)findViewById(R.id.sendButton);
        mFirstName=(EditText) findViewById(R.id.firstName);
        mLastName=(EditText)findViewById(R.id.lastName);
        users = new ArrayList<String>();
        DataList = new ArrayList<dbListData>();
        key = null;
        dbprgbar=(ProgressBar) findViewById(R.id.dbloadprogressbar);
        dbprgbar.setIndeterminate(true);
        dbprgbar.setVisibility(View.VISIBLE);

        // init Layout Database Add layout
        addBookDataLayout=(RelativeLayout)findViewById(R.id.admin_add_book_data);
        // The add form starts hidden and is shown further down only when Config.isAdmin is set.
        addBookDataLayout.setVisibility(View.GONE);


        // init DB and set Database reference
        mDatabase = FirebaseDatabase.getInstance();
        // Path read here is DataBase / Config.sem / Config.downloadDatabaseCategory /
        // Config.downloadDatabaseSubCategory, and each child of it is one downloadable entry.
        mDataBaseRef = mDatabase.getReference().child("DataBase").child(Config.sem).child(Config.downloadDatabaseCategory).child(Config.downloadDatabaseSubCategory);

        // set up the listView to work
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes DataList directly, which relies on users and
                // DataList staying aligned.
                selectedItemData=DataList.get(position);

                Config.downloadFileName= selectedItemData.name;//NAME
                Config.downloadFileUrl=selectedItemData.url;//URL
                // The name and url reach DownloadFile through the static Config fields set just
                // above, not through Intent extras.
                startActivity(new Intent(FirebaseListPopulateToDownload.this,DownloadFile.class));//Changing Activity
            }
        });

        // handle db errors
        HandledbError();


        // Filling the list Database
        mDataBaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any answer from the server clears timed_out, so the 30 s check will not report a
                // timeout even if the list stays empty.
                timed_out=false;
                // Value events arrive after the child events for the same data, so an empty
                // DataList here means the node has no entries, and the screen closes.
                if (DataList.size()<1) {
                    Toast.makeText(FirebaseListPopulateToDownload.this, "Unable To Display! Check Internet Connection.", Toast.LENGTH_SHORT).show();
                    finish();//Stopping Activity
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // ListView and Database sync
        mDataBaseRef.addChildEventListener(mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                addData(dataSnapshot);
                setTheAdapter();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // An edit to an existing entry is not merged into the list; the screen closes, and
                // reopening reloads every entry.
                Toast.makeText(FirebaseListPopulateToDownload.this, "Some data was refreshed please reopen.", Toast.LENGTH_LONG).show();
                finish();//Stopping Activity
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
                // Called when the server refuses the read, for example when access is denied; the
                // screen closes with a message.
                Toast.makeText(FirebaseListPopulateToDownload.this, "Error Retreving Data(make sure of internet connectivity)\nTry Reopening ", Toast.LENGTH_LONG).show();
                finish();//Stopping Activity
            }
        });


        //IS ADMIN WORK
        if (Config.isAdmin)
            addBookDataLayout.setVisibility(View.VISIBLE);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second text field's value becomes the entry's url, matching the
                // dbListData(name, url) order used in addData.
                String name = mFirstName.getText().toString();
                String address = mLastName.getText().toString();
                final dbListData newEntry = new dbListData(name, address);

                final AlertDialog.Builder builder = new AlertDialog.Builder(FirebaseListPopulateToDownload.this);
                builder.setTitle("Sure Add?");
                // The message always contains name, so makePartBold finds it and bolds it; an
                // empty name gives a zero-length span.
                builder.setMessage(makePartBold("You Are About to add " + name + " to the Database",name));
                builder.setPositiveButton("Confirm",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // push() writes under a new unique key, and the new child then
                                // comes back through onChildAdded, which adds it to the list.
                                mDataBaseRef.push().setValue(newEntry);
                                mFirstName.setText("");
                                mLastName.setText("");
                            }
                        });
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });

        if (isFinishing()) {
            if(errordialog!=null)
                errordialog.dismiss();
        }

    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, because the layout has a real width and height only after it
        // is laid out, and those sizes drive the resize.
        ManageBackground();
    }

    void ManageBackground()
    {
        final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.firebase_list_populate_relativelayout);
        // The image is scaled down to fit the layout's size, never enlarged (onlyScaleDown), and
        // keeps its aspect ratio (centerInside).
        Picasso.with(this).load(R.drawable.back_main).resize(relativeLayout.getWidth(), relativeLayout.getHeight()).onlyScaleDown().centerInside().into(new Target() {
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
    private void setTheAdapter() {
        // A new adapter over the whole users list is built on every call, so it always reflects
        // the current contents of users.
        dbListAdapterToDownload mydblistAdapter = new dbListAdapterToDownload(this, users);
        mListView.setAdapter(mydblistAdapter);
        if (users.size()>0)
        {
            // The spinner is hidden as soon as at least one name is shown.
            dbprgbar.setEnabled(false);
            dbprgbar.setVisibility(View.GONE);
            dbError=false;
        }
        // The out-of-order dialog is shown only when the single loaded name equals
        // ACTIVATE_OUT_OF_ORDER; with two or more entries it is not triggered.
        if (users.size()==1) {
            if (users.get(0).equals(ACTIVATE_OUT_OF_ORDER)) {
                final Dialog outoforderdialog=new Dialog(this);
                outoforderdialog.setContentView(R.layout.dialog_out_of_order);
                outoforderdialog.setTitle("Sorry! Teomporarily Out.");
                outoforderdialog.show();

                Handler oooHandler=new Handler();
                // The screen closes after 5000 ms, or at once if the user cancels the dialog
                // first.
                oooHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        outoforderdialog.dismiss();
                        FirebaseListPopulateToDownload.this.finish();
                    }
                },5000);
                outoforderdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        FirebaseListPopulateToDownload.this.finish();
                    }
                });
            }
        }
    }

    void addData(DataSnapshot dataSnapshot) {
        key = dataSnapshot.getKey();

        String tempname="";
        String tempurl="";

        //The next iterator is used to access the inner nodes of the entry, which are name and url
        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
        // Each entry adds one name and one DataList entry, "" for a missing child, so both lists
        // keep the same positions.
        while (iterator.hasNext()) {
            DataSnapshot user = iterator.next();
            // Every child value must be a String, because any other type makes this cast throw
            // ClassCastException.
            String testDataString = (String) user.getValue();
            String childKey = user.getKey();
            // Keys are matched case-insensitively, so "Name" or "URL" also count, and other
            // children are ignored; a missing child leaves "".
            if (childKey.equalsIgnoreCase("name")) {
                tempname = testDataString;
            }
            if (childKey.equalsIgnoreCase("url")) {
                tempurl = testDataString;
            }
        }
        users.add(tempname);
        dbListData db = new dbListData(tempname, tempurl);
        DataList.add(db);

        setTheAdapter();
    }

    /**
     * Rebuilds the removed entry from the snapshot and drops it from both lists, then refreshes
     * the view.
     */
    void removeData(DataSnapshot dataSnapshot) {
        key = dataSnapshot.getKey();

        String tempname="";
        String tempurl="";
        int rotations=0;

        //The next iterator is used to access the inner nodes of the entry, which are name and url
        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
        // Children are read by position, not by key: the first is taken as the name and the second
        // as the url. Firebase orders children by key, so for {name, url} "name" comes first.
        while (iterator.hasNext()) {
            rotations++;
            String testDataString = (String) iterator.next().getValue();
            if (rotations==1) {
                tempname = testDataString;
                // List.remove(Object) drops only the first equal name, so with two entries of the
                // same name the earlier one goes.
                users.remove(tempname);
            } else if (rotations==2){
                tempurl = testDataString;
                // Resetting the counter makes a third and fourth child be read as another name/url
                // pair.
                rotations=0;
            }
        }
        dbListData db = new dbListData(tempname, tempurl);
        // The entry is removed only if it compares equal, through dbListData.equals, to this
        // freshly built object.
        DataList.remove(db);
        setTheAdapter();
    }

    void HandledbError() {
        //creating delay for event so, in case not loaded send error message after some seconds
        Handler dbloadedchkHandler = new Handler();
        dbloadedchkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shows the timeout only if nothing loaded and no value event arrived within 30 s.
                // The dialog appears only while the window has focus; otherwise only the toast is
                // shown.
                if (DataList.size() < 1&& timed_out) {
                    Toast.makeText(FirebaseListPopulateToDownload.this, "Request Timed-Out. Check Your Internet Connection", Toast.LENGTH_LONG).show();
                    if (hasWindowFocus()) {
                        dbprgbar.setVisibility(View.GONE);
                        errordialog.setContentView(R.layout.dialog_internet_error);
                        errordialog.setTitle("Error Fetching Data");
                        errordialog.show();
                    }

                }
            }
        }, 30000);

        //Creating delay for event so if opened, closes the dialog
        dbloadedchkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // At 35 s, a timeout dialog shown at 30 s is closed and the screen finishes, so
                // the user sees it for about 5 s.
                if (errordialog.isShowing()) {
                    errordialog.dismiss();
                    FirebaseListPopulateToDownload.this.finish();
                }
            }
        }, 35000);

        // Backing out of the error dialog also closes the screen.
        errordialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FirebaseListPopulateToDownload.this.finish();
            }
        });

    }


    /**
     * Returns null when boldPart does not occur; otherwise only its first occurrence is bolded.
     * Example: "You Are About to add Maths to the Database" with "Maths" gives start 21 and end
     * 26.
     */
    SpannableStringBuilder makePartBold(String wholeString, String boldPart) {
        SpannableStringBuilder bi = null;
        if (wholeString.contains(boldPart)) {
            int start = wholeString.indexOf(boldPart);
            int end = start + boldPart.length();
            bi = new SpannableStringBuilder(wholeString);
            final StyleSpan bss = new StyleSpan(Typeface.BOLD);
            // With INCLUSIVE_INCLUSIVE, text later inserted at either edge of the span is bolded
            // too.
            bi.setSpan(bss, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return bi;
    }
}
