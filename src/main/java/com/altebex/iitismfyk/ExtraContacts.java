/*
 * Shows a live list of named URL records from the Firebase Realtime Database child
 * Config.StaffRef, and opens DownloadFile for a tapped record after copying its name and url into
 * Config. A ChildEventListener feeds addData and removeData, which keep two parallel lists: users
 * holds the names the adapter shows and DataList holds the name/url pairs looked up by tap
 * position. When Config.isAdmin is set, a form pushes new records after confirmation. If the only
 * name in the list is ACTIVATE_OUT_OF_ORDER, the screen shows an out-of-order dialog and closes,
 * and HandledbError closes it if nothing loads in time.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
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

import java.util.ArrayList;
import java.util.List;

public class ExtraContacts extends AppCompatActivity {
    private FirebaseDatabase mDatabase;
    private DatabaseReference mDataBaseRef;
    private ChildEventListener mChildEventListener;

    /**
     * Starts true and is cleared by setTheAdapter once any name arrives; HandledbError's timers
     * read it to decide whether to close the screen.
     */
    boolean dbError = true;
    private RelativeLayout addBookDataLayout;
    private ArrayAdapter<String> adapter;
    /**
     * Holds the name/url pairs at the same positions as the names in users.
     */
    private List<dbListData> DataList;
    private ListView mListView;
    private Button addButton;
    private EditText mFirstName, mLastName;
    private String key;
    dbListData selectedItemData;

    private List<String> users;
    ProgressBar dbprgbar;
    /**
     * When this is the sole name in users, setTheAdapter switches to the out-of-order dialog.
     */
    private String ACTIVATE_OUT_OF_ORDER = "ACTIVATE_OUT_OF_ORDER";
    @Override
    protected void onDestroy() {
        // Stops Realtime Database callbacks that would otherwise keep changing this activity's
        // lists after it is destroyed.
        mDataBaseRef.removeEventListener(mChildEventListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_listpopulate_layout);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.firebase_list_populate_relativelayout);
        relativeLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        mListView = (ListView)findViewById(R.id.listView);
        addButton = (Button)findViewById(R.id.sendButton);
        mFirstName = (EditText)findViewById(R.id.firstName);
        mLastName = (EditText)findViewById(R.id.lastName);

        users = new ArrayList<>();
        DataList = new ArrayList<>();
        key = null;
        dbprgbar = (ProgressBar) findViewById(R.id.dbloadprogressbar);
        dbprgbar.setIndeterminate(true);
        dbprgbar.setVisibility(View.VISIBLE);

        addBookDataLayout = (RelativeLayout)findViewById(R.id.admin_add_book_data);
        addBookDataLayout.setVisibility(View.GONE);

        mDatabase = FirebaseDatabase.getInstance();
        mDataBaseRef = mDatabase.getReference().child(Config.StaffRef);

        mListView.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is valid for DataList because the adapter shows users, and the two
                // lists are appended in step.
                selectedItemData = DataList.get(position);
                // DownloadFile reads these two Config fields in its onCreate.
                Config.downloadFileName = selectedItemData.name;
                Config.downloadFileUrl = selectedItemData.url;
                startActivity(new Intent(ExtraContacts.this,DownloadFile.class));
            }
        });
        // The timeout timers start before the listener is attached, so the 30 and 35 second limits
        // count from screen creation.
        HandledbError();

        // Firebase calls onChildAdded once for each existing child and then for each new one, so
        // this listener both loads the list and keeps it live; addData already rebuilds the
        // adapter, and the next line rebuilds it again.
        mDataBaseRef.addChildEventListener(mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                addData(dataSnapshot);
                setTheAdapter();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // An edited record is not patched into the lists; instead the screen closes and
                // must be reopened to reload.
                Toast.makeText(ExtraContacts.this, "Some data was refreshed please reopen.", Toast.LENGTH_LONG).show();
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
                // This shows only a toast: dbError stays true, so HandledbError still closes the
                // screen when its timers fire.
                Toast.makeText(ExtraContacts.this, "Error Retreving Data(make sure of internet connectivity)\nTry Reopening ", Toast.LENGTH_LONG).show();
            }
        });
        // The add form stays hidden unless Config.isAdmin is set.
        if (Config.isAdmin) {
            addBookDataLayout.setVisibility(View.VISIBLE);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mFirstName holds the record's name and mLastName its url.
                final String bookname = mFirstName.getText().toString();
                final String bookurl = mLastName.getText().toString();

                final dbListData newEntry = new dbListData(bookname,bookurl);
                AlertDialog.Builder builder = new AlertDialog.Builder(ExtraContacts.this);
                builder.setTitle("Sure Add?");
                // bookname is always part of the message, so makePartBold returns a styled string
                // here rather than null.
                builder.setMessage(makePartBold("You Are About to add "+bookname+" to the Database",bookname));

                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // push creates a new child with a generated key, so confirming twice adds
                        // two records, and the listener then appends each one to the list.
                        mDataBaseRef.push().setValue(newEntry);
                        mFirstName.setText("");
                        mLastName.setText("");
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
    }
    /**
     * A new adapter is built over users on every call. The first non-empty list hides the spinner
     * and clears dbError.
     */
    private void setTheAdapter() {
        dbListAdapterforStaffContacts mydbListAdapterforStaffContacts = new dbListAdapterforStaffContacts(this, users);
        mListView.setAdapter(mydbListAdapterforStaffContacts);
        if (users.size()>0) {
            dbprgbar.setEnabled(false);
            dbprgbar.setVisibility(View.GONE);
            dbError = false;

        }
        // Example: a database holding one record named ACTIVATE_OUT_OF_ORDER triggers this, while
        // one with two records does not. The dialog closes the screen after 5000 ms or when
        // cancelled.
        if (users.size() == 1 && users.get(0).equals(ACTIVATE_OUT_OF_ORDER)) {
            final Dialog outoforderdialog;
            outoforderdialog = new Dialog(ExtraContacts.this);
            outoforderdialog.setContentView(R.layout.dialog_out_of_order);
            outoforderdialog.setTitle("Sorry! Teomporarily Out.");
            outoforderdialog.show();
            Handler oooHandler = new Handler();
            oooHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    outoforderdialog.dismiss();
                    finish();
                }
            }, 5000);
            outoforderdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    /**
     * Realtime Database returns children ordered by key, and "name" sorts before "url". That
     * ordering lets tempname already hold the name when the url child is reached. Each record adds
     * one name and one DataList entry, "" for a missing one, so positions match.
     */
    void addData(DataSnapshot dataSnapshot) {
        key = dataSnapshot.getKey();

        String testDataString, tempname ="",tempurl = "";

        for(DataSnapshot users: dataSnapshot.getChildren()) {
            testDataString = (String) users.getValue();
            String key = users.getKey();
            if (key.equalsIgnoreCase("name")) {
                tempname = testDataString;
            }

            if (key.equalsIgnoreCase("url")) {
                tempurl = testDataString;
            }
        }
        this.users.add(tempname);
        dbListData db = new dbListData(tempname, tempurl);
        DataList.add(db);
        setTheAdapter();
    }

    /**
     * Reads children by position rather than by key: the first child's value is taken as the name
     * and the second as the url, which matches the key order described for addData.
     */
    void removeData(DataSnapshot dataSnapshot) {
        key = dataSnapshot.getKey();
        String testDataString, tempname = "",tempurl = "";
        int rotations = 0;
        // Example: children name "A" and url "u" give rotations 1, which removes "A" from users,
        // then rotations 2, which sets tempurl to "u" and resets the counter; a third child would
        // then be read as a name.
        for(DataSnapshot users: dataSnapshot.getChildren()) {
            rotations++;
            testDataString = (String) users.getValue();

            if (rotations == 1) {
                tempname = testDataString;
                // List.remove(Object) drops only the first equal name, so with duplicate names one
                // copy stays.
                this.users.remove(tempname);
            }
            else if (rotations == 2) {
                tempurl = testDataString;
                rotations = 0;
            }
        }
        dbListData db = new dbListData(tempname, tempurl);
        // List.remove(Object) finds the entry through dbListData's equals.
        DataList.remove(db);
        setTheAdapter();
    }
    /**
     * Sets up two delayed checks. At 30000 ms it hides the spinner and, if nothing loaded and the
     * screen is not closing, shows an error dialog. At 35000 ms it dismisses that dialog and
     * closes the screen if still nothing loaded, and cancelling the dialog closes the screen at
     * once.
     */
    void HandledbError()
    {
        final Dialog errordialog = new Dialog(this);
        Handler dbloadedchkHandler = new Handler();
        dbloadedchkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dbprgbar.setVisibility(View.GONE);
                if (dbError && !isFinishing()) {
                    errordialog.setContentView(R.layout.dialog_internet_error);
                    errordialog.setTitle("Error Fetching Data");
                    errordialog.show();
                }
            }
        }, 30000);
        dbloadedchkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dbError) {
                    errordialog.dismiss();
                    finish();
                }
            }
        }, 35000);
        errordialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }
    /**
     * Bolds the first occurrence of boldPart and returns null when it is absent. Example: "You Are
     * About to add Math to the Database" with "Math" gives start 21 and end 25.
     */
    SpannableStringBuilder makePartBold(String wholeString, String boldPart) {
        SpannableStringBuilder str = null;
        if (wholeString.contains(boldPart)) {
            int start = wholeString.indexOf(boldPart);
            int end = start + boldPart.length();
            str = new SpannableStringBuilder(wholeString);
            StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
            str.setSpan(bold, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return str;
    }
}
