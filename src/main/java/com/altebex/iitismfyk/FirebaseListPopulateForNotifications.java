/*
 * Shows the latest notifications for one section from the Firebase Realtime Database in a list,
 * and opens a detail screen for the one tapped. onCreate reads the section from a local file, or
 * from Config for admins, starts a timeout watch, and runs one query with two listeners. Child
 * events feed addData and removeData, which keep three parallel lists and rebuild the adapter
 * through setTheAdapter, while a single value event marks the load as finished. A tap copies the
 * chosen record into public static fields before the detail activity starts, and admins also get
 * an input panel that sets the section and count for the next opening.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class FirebaseListPopulateForNotifications extends AppCompatActivity {


    private ListView mListView;
    private EditText mFirstName, mLastName;
    private List<String> users;
    private List<String> message_list;
    private List<NotificationTemplate> DataList;
    ProgressBar dbprgbar;

    private FirebaseDatabase mDatabase;
    private DatabaseReference mDataBaseRef;
    private Query lastfewnotiquery;
    private ChildEventListener mChildEventListener;

    private Button addButton;
    private String key;
    /**
     * These are set in the click handler just before the detail activity starts. Being static,
     * they keep the last tapped record after this screen closes.
     */
    public static String urls, title, message, inNotificationWindow, sound;
    public static String SENDER_SECTION, imageurl,subscription;

    NotificationTemplate selectedItemData;
    Dialog errordialog;

    private ArrayAdapter<String> adapter;

    /**
     * This is the most records the query returns. It is static, so a count set while
     * Config.isAdmin holds stays in place for later openings in the same process.
     */
    static int total_noti=8;
    /**
     * This is the subscription value the query matches. readAppFile fills it and admins get
     * Config.subsforNoti instead; it stays empty when the file has no Section line or cannot be
     * read.
     */
    String readSection = "";

    /**
     * Only the query's value event clears this flag. HandledbError's 30-second check shows the
     * error dialog while it is still true.
     */
    static boolean timed_out = true;
    boolean dbError = true;


    private RelativeLayout addBookDataLayout;

    /**
     * A list holding only this title makes setTheAdapter show the out-of-order dialog and then
     * close the screen.
     */
    private String ACTIVATE_OUT_OF_ORDER = "ACTIVATE_OUT_OF_ORDER";

    @Override
    protected void onStop() {
        super.onStop();

        // A dialog still showing when the activity stops is closed here, so it is not left
        // attached to a window that is going away.
        if (errordialog != null) {
            errordialog.dismiss();
        }
    }


    @Override
    protected void onDestroy() {
        // Without this, the child listener would keep calling addData, removeData and finish() on
        // a destroyed activity.
        lastfewnotiquery.removeEventListener(mChildEventListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_listpopulate_layout);

        Context mycontext = getApplicationContext();
        // The return value is ignored; the call matters only for setting readSection. That must
        // happen before the admin override and the query below.
        readAppFile(mycontext, "UserData.txt");

        errordialog = new Dialog(this);
        // This is reset on every opening because the static flag may still be false from an
        // earlier instance.
        timed_out = true;

        mListView = (ListView) findViewById(R.id.listView);
        addButton = (Button) findViewById(R.id.sendButton);
        mFirstName = (EditText) findViewById(R.id.firstName);
        mLastName = (EditText) findViewById(R.id.lastName);

        users = new ArrayList<String>();
        message_list = new ArrayList<String>();
        DataList = new ArrayList<NotificationTemplate>();
        key = null;

        TextView rdmtxt = (TextView) findViewById(R.id.rdmtxt);
        rdmtxt.setText("Tap to View Notification");

        dbprgbar = (ProgressBar) findViewById(R.id.dbloadprogressbar);
        dbprgbar.setIndeterminate(true);
        dbprgbar.setVisibility(View.VISIBLE);

        addBookDataLayout = (RelativeLayout) findViewById(R.id.admin_add_book_data);
        addBookDataLayout.setVisibility(View.GONE);

        mDatabase = FirebaseDatabase.getInstance();
        mDataBaseRef = mDatabase.getReference().child(Config.NotificationRef);


        if (Config.isAdmin) {                                           //allow notice addition to admins only
            addBookDataLayout.setVisibility(View.VISIBLE);
            // For admins, the file's section is replaced, and the count comes from Config, which
            // the input panel below writes.
            readSection = Config.subsforNoti;
            total_noti = Config.qtyforNoti;
        }
        Toast.makeText(FirebaseListPopulateForNotifications.this, "Notifications for Section: " + readSection, Toast.LENGTH_SHORT).show();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes DataList directly, which works only while the three lists stay
                // aligned with the adapter rows.
                selectedItemData = DataList.get(position);
                SENDER_SECTION = selectedItemData.SENDER_SECTION;
                subscription = selectedItemData.subscription;
                title = selectedItemData.title;
                message = selectedItemData.message;
                imageurl = selectedItemData.image;
                inNotificationWindow = selectedItemData.inNotificationWindow;
                sound = selectedItemData.sound;
                urls = selectedItemData.url;

                startActivity(new Intent(FirebaseListPopulateForNotifications.this, NotificationWindowForLastFewNotiOption.class));
            }
        });


        // The timeout check starts before the query, so its clock covers the whole load.
        HandledbError();

        // For example, with readSection "CSE" and total_noti 8, this returns at most the last
        // eight records whose subscription equals "CSE". They are ordered by key, since their
        // subscription values tie.
        lastfewnotiquery = mDataBaseRef.orderByChild("subscription").equalTo(readSection).limitToLast(total_noti);

        // On the same query as the child listener, so the value event comes after its child
        // events.
        lastfewnotiquery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // timed_out is static; each opening sets it back to true.
                timed_out = false;

                // An empty DataList here means no matching record passed addData's key check, so
                // the screen closes instead of showing an empty list.
                if (DataList.size() < 1) {
                    Toast.makeText(FirebaseListPopulateForNotifications.this, "Unable To Display! Check Internet Connection.", Toast.LENGTH_SHORT).show();
                    finish();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        lastfewnotiquery.addChildEventListener(mChildEventListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                addData(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                // A changed record is not patched into the lists; instead the screen closes and a
                // reopening reloads everything.
                Toast.makeText(FirebaseListPopulateForNotifications.this, "Some data was refreshed please reopen.", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                removeData(dataSnapshot);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                addData(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only a toast is shown here and the screen stays open. The value event never
                // arrives, so timed_out stays true and the 30-second check still shows the error
                // dialog.
                Toast.makeText(FirebaseListPopulateForNotifications.this, "Error Retreving Data(make sure of internet connectivity)\nTry Reopening ", Toast.LENGTH_LONG).show();
            }
        });

        addButton.setText("Enter");
        mFirstName.setHint("Enter Section(CAPS)");
        mLastName.setHint("Enter Total Quantity");

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only Config is updated, and onCreate reads it, so the new values take effect the
                // next time this screen opens. Quantity is parsed first, so input like "abc" or a
                // quantity below 1 leaves both values unchanged.
                String Section = mFirstName.getText().toString();
                String s = mLastName.getText().toString();
                try {
                    int qty = Integer.parseInt(s);
                    if (qty < 1) {
                        throw new NumberFormatException("Quantity below 1: " + s);
                    }
                    Config.qtyforNoti = qty;
                    Config.subsforNoti = Section;
                } catch (Exception e) {
                    Toast.makeText(FirebaseListPopulateForNotifications.this, "Error in Request!", Toast.LENGTH_SHORT).show();
                }
            }
        });


        if (isFinishing()) {
            if (errordialog != null) {
                errordialog.dismiss();
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus gain and loss, so the background is loaded again each time. It
        // is sized to the layout's measured width and height, which are only known once the window
        // is laid out.
        ManageBackground();
    }


    void ManageBackground() {
        final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.firebase_list_populate_relativelayout);
        // onlyScaleDown leaves an image that is smaller than the layout at its own size, and
        // centerInside keeps its aspect ratio inside the target box.
        Picasso.with(this).load(R.drawable.back_main).resize(relativeLayout.getWidth(), relativeLayout.getHeight()).onlyScaleDown()
                .centerInside().into(new Target() {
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

        // addData puts each record first in all three lists, so they show the newest first and
        // position i names the same record in DataList, users and message_list, which the click
        // handler relies on.


        NotificationViewListAdapter mydblistAdapter = new NotificationViewListAdapter(this, users, message_list);
        // A new adapter is built on every add or removal, so the whole list is redrawn each time.
        mListView.setAdapter(mydblistAdapter);


        if (users.size() > 0) {
            // The first row to arrive hides the loading spinner.
            dbprgbar.setEnabled(false);
            dbprgbar.setVisibility(View.GONE);
            dbError = false;

            if (users.size() == 1 && users.get(0).equals(ACTIVATE_OUT_OF_ORDER)) {
                final Dialog outoforderdialog = new Dialog(this);
                outoforderdialog.setContentView(R.layout.dialog_out_of_order);
                outoforderdialog.setTitle("Sorry! Teomporarily Out.");
                outoforderdialog.show();
                Handler oooHandler = new Handler();
                // The dialog closes the screen after five seconds, or sooner if the user cancels
                // it.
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

        } else if (!Config.isAdmin) {
            // With no rows, a non-admin has nothing to see and the screen closes. Admins stay so
            // they can use the input panel.
            finish();
        }

    }

    void addData(DataSnapshot dataSnapshot) {

        // A record is added once all its children are read, if at least seven child keys have
        // matched a name in this array.
        String[] keys = {"SENDER_SECTION", "subscription", "title", "message", "image", "inNotificationWindow", "sound", "url"};
        // tempvars[j] receives the value for keys[j], so the constructor below takes them in the
        // order of keys. A slot that no child matched stays null.
        String[] tempvars = new String[8];
        int rotations = 0;

        for (DataSnapshot ds : dataSnapshot.getChildren()) {

            String testDataString = (String) ds.getValue();
            String key = ds.getKey();

            for (int j = 0; j < 8; j++) {
                // Matching ignores case, and each matching child adds one to rotations. A record
                // with all eight keys gives 8 and is kept. One without url gives 7 and is kept
                // with a null url. One missing both image and url gives 6 and is dropped.
                if (key.equalsIgnoreCase(keys[j])) {
                    tempvars[j] = testDataString;
                    rotations++;

                }
            }
        }

        if (rotations >= 7) {

            NotificationTemplate nt = new NotificationTemplate(tempvars[0], tempvars[1], tempvars[2], tempvars[3], tempvars[4], tempvars[5], tempvars[6], tempvars[7]);
            DataList.add(0, nt);
            users.add(0, nt.title);
            message_list.add(0, nt.message);

        }

        // This is called even when the record is dropped, so a first child that fails the check
        // closes the screen for non-admins.
        setTheAdapter();
    }


    void removeData(DataSnapshot dataSnapshot) {
        // Matching below uses the title and message, not this key.
        key = dataSnapshot.getKey();

        // With these empty defaults, a record that has no title or message child matches only a
        // row whose text is empty.
        String temptitle = "";
        String tempmessage = "";

        for (DataSnapshot ds : dataSnapshot.getChildren()) {

            String testDataString = (String) ds.getValue();

            if (ds.getKey().equalsIgnoreCase("title")) {
                temptitle = testDataString;
            } else if (ds.getKey().equalsIgnoreCase("message")) {
                tempmessage = testDataString;
            }
        }
        // The record leaves the same position in all three lists.
        for (int i = 0; i < users.size(); i++) {
            // Only the first row with the same title and message is removed, so when two
            // notifications are identical one of them stays.
            if (users.get(i).equals(temptitle) && message_list.get(i).equals(tempmessage)) {
                DataList.remove(i);
                users.remove(i);
                message_list.remove(i);
                break;
            }
        }
        setTheAdapter();
    }


    void HandledbError() {

        Handler dbloadedchkHandler = new Handler();
        // Two checks share one handler. At 30 seconds the error dialog appears if no value event
        // has arrived. At 35 seconds a dialog that is still showing is closed along with the
        // screen, which leaves five seconds to read it.
        dbloadedchkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timed_out) {
                    Toast.makeText(FirebaseListPopulateForNotifications.this, "Request Timed-Out. Check Your Internet Connection", Toast.LENGTH_LONG).show();

                    // The dialog is shown only while the activity is not finishing, so it is never
                    // attached to a closing window.
                    if (!isFinishing()) {
                        dbprgbar.setVisibility(View.GONE);
                        errordialog.setContentView(R.layout.dialog_internet_error);
                        errordialog.setTitle("Error Fetching Data");
                        errordialog.show();
                    }

                }
            }
        }, 30000);

        dbloadedchkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isShowing is false when no timeout occurred or the dialog was already dismissed,
                // so a normal load is left alone.
                if (errordialog.isShowing()) {
                    errordialog.dismiss();
                    finish();
                }
            }
        }, 35000);

        // Backing out of the error dialog closes the screen as well.
        errordialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }


    /**
     * This returns null when boldPart is absent; otherwise only the first occurrence is made bold.
     * For example, "Section: CSE" with "CSE" gives istart 9 and iend 12.
     */
    SpannableStringBuilder makePartBold(String wholeString, String boldPart) {
        SpannableStringBuilder str;

        if (wholeString.contains(boldPart)) {
            int iend, istart;

            istart = wholeString.indexOf(boldPart);
            iend = istart + boldPart.length();

            str = new SpannableStringBuilder(wholeString);

            StyleSpan boldStyle = new StyleSpan(android.graphics.Typeface.BOLD);
            // With INCLUSIVE_INCLUSIVE, text inserted later at either edge of the span also turns
            // bold.
            str.setSpan(boldStyle, istart, iend, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            return null;
        }

        return str;
    }


    /**
     * Reads the named file from the app's private storage line by line. It returns an empty string
     * in every case, so its only effect is the update to readSection.
     */
    public String readAppFile(Context context, String fileName) {

        try {
            FileInputStream fis = context.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);

            // the last "Section: " line in the file wins
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("Section: ")) {
                    // For example, "Section: CSE" gives "CSE". The text is taken from index 9,
                    // which is the length of the prefix.
                    String tempsection = line.substring("Section: ".length());
                    readSection = tempsection;
                }

            }

        } catch (FileNotFoundException | UnsupportedEncodingException e) {
        } catch (IOException e) {
        }

        // This is reached on success and after any caught read error. A missing file leaves
        // readSection at its initial empty value.
        return "";
    }


}
