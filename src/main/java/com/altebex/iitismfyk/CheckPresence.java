/*
 * Lists the records under the presence path of the Firebase Realtime Database and lets the user
 * inspect or count them. A child listener feeds each record into two parallel lists: users holds
 * the names shown in the list, and DataList holds name and url pairs at the same positions. Each
 * change rebuilds the list adapter. The first non-empty rebuild clears dbError, which stops the
 * delayed checks started by HandledbError from showing an error dialog at 30 seconds and closing
 * the screen at 35 seconds. Any changed record closes the screen instead of updating it in place.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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

public class CheckPresence extends AppCompatActivity {

    private RelativeLayout addBookDataLayout;
    private ListView mListView;
    private Button addButton;
    private EditText mFirstName, mLastName;
    private FirebaseDatabase mDatabase;
    private DatabaseReference mDataBaseRef;
    private ChildEventListener mChildEventListener;
    /**
     * Parallel to users: index i in both lists comes from the same record, which the row click
     * relies on.
     */
    private List<dbListData> DataList;
    private List<String> users;
    private String key;
    private ArrayAdapter<String> adapter;
    dbListData selectedItemData;
    /**
     * Starts true and is cleared only by setTheAdapter once users is non-empty; the two delayed
     * checks in HandledbError read it.
     */
    boolean dbError = true;
    ProgressBar dbprgbar;
    private String ACTIVATE_OUT_OF_ORDER = "ACTIVATE_OUT_OF_ORDER";

    @Override
    protected void onDestroy() {
        // The listener holds a reference to this activity, so it is detached here to stop
        // callbacks from rebuilding adapters or calling finish after destruction.
        mDataBaseRef.removeEventListener(mChildEventListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_listpopulate_layout);

        mListView = (ListView) findViewById(R.id.listView);
        addButton = (Button) findViewById(R.id.sendButton);
        mFirstName = (EditText) findViewById(R.id.firstName);
        mLastName = (EditText) findViewById(R.id.lastName);
        users=new ArrayList<>();
        DataList=new ArrayList<>();
        key=null;

        dbprgbar=(ProgressBar)findViewById(R.id.dbloadprogressbar);
        dbprgbar.setIndeterminate(true);
        dbprgbar.setVisibility(View.VISIBLE);

        addBookDataLayout = (RelativeLayout) findViewById(R.id.admin_add_book_data);
        addBookDataLayout.setVisibility(View.GONE);

        // Both fields are display only; the row click and the count button fill them in.
        mLastName.setEnabled(false);
        mFirstName.setEnabled(false);

        mDatabase = FirebaseDatabase.getInstance();
        mDataBaseRef = mDatabase.getReference().child(Config.PresenceRef);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list shows the users strings, and the tapped row is looked up in DataList at
                // the same index; each record adds one entry to both.
                selectedItemData= DataList.get(position);
                mFirstName.setText(selectedItemData.name);
                mLastName.setText(selectedItemData.url);
            }
        });

        addButton.setText("COUNT");

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirstName.setText("Total Online Users:");
                // The count is the number of records received.
                mLastName.setText(""+DataList.size());
            }
        });

        // The timers start here, before the listener is attached, so the 30 and 35 second windows
        // include the initial load.
        HandledbError();

        mDataBaseRef.addChildEventListener(mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                addData(dataSnapshot);
                setTheAdapter();
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Toast.makeText(CheckPresence.this,
                        "Some data was refreshed please reopen.",Toast.LENGTH_LONG).show();
                // A changed record closes the screen rather than patching the parallel lists in
                // place.
                finish();
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Unlike the add path, no toast or finish happens here; removeData updates both
                // lists and rebuilds the adapter.
                removeData(dataSnapshot);
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                addData(dataSnapshot);
                setTheAdapter();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(CheckPresence.this,
                        "Error Retreving Data(make sure of internet connectivity)" +
                                "\nTry Reopening " ,Toast.LENGTH_LONG).show();
            }
        });
        // Only admins see the add layout, which onCreate hid earlier.
        if (Config.isAdmin == true) {
            addBookDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new dbListAdapter is built over users on every call instead of notifying the old one. When
     * users has at least one entry, the progress bar is hidden and dbError is cleared, which
     * disarms both runnables posted by HandledbError.
     */
    private void setTheAdapter() {
        dbListAdapter mydblistAdapter = new dbListAdapter(CheckPresence.this,users);
        mListView.setAdapter(mydblistAdapter);
        if (users.size()>0) {
            dbprgbar.setEnabled(false);
            dbprgbar.setVisibility(View.GONE);
            dbError=false;
        }
    }

    /**
     * Each record adds its "name" child to users and its name and "url" to DataList, "" for a
     * missing child. Keys are matched ignoring case.
     */
    void addData(DataSnapshot dataSnapshot) {
        // The field key keeps the record's key; inside the loop a local key with the same name
        // holds each child's key instead.
        key=dataSnapshot.getKey();

        String tempname = "";
        String tempurl = "";

        for (DataSnapshot user : dataSnapshot.getChildren()) {
            // Each child value is cast to String, so every child of a record must hold text.
            String testDataString = (String)user.getValue();
            String key = user.getKey();

            if (key.equalsIgnoreCase("name")) {
                tempname = testDataString;
            }

            if (key.equalsIgnoreCase("url")) {
                tempurl = testDataString;
            }

        }
        users.add(tempname);
        dbListData db = new dbListData(tempname, tempurl);
        DataList.add(db);
        setTheAdapter();
    }
    /**
     * Removes a deleted record from both lists by value rather than by key. Children are taken by
     * position, so the record's first child must be the name and the second the url.
     */
    void removeData(DataSnapshot dataSnapshot) {
        key=dataSnapshot.getKey();
        int rotations=0;

        String tempname = "";
        String tempurl = "";

        // Children are read in pairs: the first is the name, the second the url
        for (DataSnapshot user : dataSnapshot.getChildren()) {
            rotations++;
            String testDataString = (String)user.getValue();

            if (rotations==1) {
                tempname = testDataString;
                // List.remove(Object) drops only the first equal name, so with two records named
                // "A" one "A" stays listed.
                users.remove(tempname);
            }
            if (rotations==2) {
                tempurl = testDataString;
                // The counter resets after the second child, so a third child is treated as a name
                // again.
                rotations=0;
            }

        }
        dbListData db = new dbListData(tempname, tempurl);
        // Removes the first DataList element that dbListData.equals reports as equal to the
        // rebuilt pair.
        DataList.remove(db);
        setTheAdapter();
    }

    void HandledbError() {

        // Created once so the show at 30 seconds and the dismiss at 35 seconds act on the same
        // dialog.
        final Dialog errordialog = new Dialog(CheckPresence.this);
        Handler dbloadedchkHandler = new Handler();
        dbloadedchkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The progress bar is hidden at 30 seconds whether or not data arrived.
                dbprgbar.setVisibility(View.GONE);
                // isFinishing is checked so the dialog is not shown for an activity that is
                // already closing.
                if (dbError==true && !isFinishing()) {
                    errordialog.setContentView(R.layout.dialog_internet_error);
                    errordialog.setTitle("Error Fetching Data");
                    errordialog.show();
                }
            }
        },30000);

        dbloadedchkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Five seconds after the dialog appears, a screen that still has no data is
                // closed.
                if (dbError==true) {
                    errordialog.dismiss();
                    finish();
                }
            }
        },35000);

        // Cancelling the dialog, by back press or an outside tap, also closes the screen.
        errordialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Returns null when boldPart is absent. For example, "Total: 5" with "Total" sets a bold span
     * from 0 to 5 and returns the builder. Only the first occurrence is bolded.
     */
    SpannableStringBuilder makePartBold(String wholeString,String boldPart) {
        SpannableStringBuilder sb = null;
        if (wholeString.contains(boldPart)) {
            int start = wholeString.indexOf(boldPart);
            int end = start + (boldPart.length());
            sb = new SpannableStringBuilder(wholeString);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            sb.setSpan(boldSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return sb;
    }

}
