/*
 * Base class for the Robolectric tests. Before each test it sends AsyncTasks to a counted thread
 * pool, clears cached library singletons and resets the app's static Config fields. Its helpers
 * open screens, type, click and tap rows, and read back dialogs, snackbars, toasts, app files and
 * database nodes. Tests that send mail must first call startMailServer or pointMailAtNothing,
 * because SendMail takes its host and port from system properties. Most helpers call idle, so
 * main-thread work posted by a step is done before the next assertion.
 */
package com.altebex.iitismfyk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: app state reset before each test (the app keeps its state in statics,
 * which outlive one test), a local SMTP server, and the steps a user takes on a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Null unless startMailServer ran in this test; stopMail checks for that before stopping the
     * server.
     */
    protected GreenMail mail;

    /** Where the storage stand-in keeps uploaded files during a test. */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * A fresh folder for each test, handed to the storage library through the firebase.storage.dir
     * property.
     */
    protected File storage;

    /**
     * Counts tasks handed to the executor that have not finished. It is raised before the task is
     * queued, so finishBackgroundWork cannot miss a task whose thread has not started yet.
     */
    private static final AtomicInteger backgroundTasks = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    @Before
    public void resetAppState() throws Exception {
        storage = temp.newFolder("storage");
        // AsyncTasks run on real background threads, counted so a test can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                backgroundTasks.incrementAndGet();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            // Lowered in finally, so a task that throws still counts as done and
                            // does not hold finishBackgroundWork until its timeout.
                            backgroundTasks.decrementAndGet();
                        }
                    }
                });
            }
        });
        // Clearing these static fields drops the instances an earlier test built, along with the
        // data they held.
        setStatic(FirebaseDatabase.class, "instance", null);
        setStatic(FirebaseMessaging.class, "instance", null);
        setStatic(FirebaseStorage.class, "instance", null);
        // Drops the snackbar manager an earlier test left, along with any snackbar it still
        // tracks.
        setStatic(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
        System.setProperty("firebase.storage.dir", storage.getAbsolutePath());
        // Static app state outlives one test in the same JVM, so each field the tests rely on is
        // set back to its starting value here.
        Config.sec = "Not Specified";
        Config.isAdmin = false;
        Config.isPremiumUser = false;
        Config.chk_introComplete = 0;
        Config.chk_emailsent = 0;
        Config.chk_LoginDataSaveSuccessfull = 0;
        Config.chk_PremiumUserDataSaveSuccessfull = 0;
        Config.subsforNoti = "All";
        Config.qtyforNoti = 10;
        FirebaseListPopulateForNotifications.total_noti = 8;
        PremiumLogin.id = "";
        PremiumLogin.pass = "";
        SendingNotifications.user = new UserProfile();
        // Clears the captured logs so lastTopicLog sees only this test's entries.
        ShadowLog.clear();
    }

    @After
    public void stopMail() {
        if (mail != null) {
            mail.stop();
        }
    }

    /** A local SMTP server on 127.0.0.1 that SendMail is pointed at. */
    protected void startMailServer() {
        // Port 0 lets the system choose a free port; the port actually bound is read back below,
        // after start.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // Registers the app's own sender login so that SendMail's authenticated send is accepted.
        mail.setUser(Config.EMAIL, Config.EMAIL, Config.PASSWORD);
        mail.start();
        // resetAppState does not clear these properties, so every test that sends mail sets them
        // itself through this method or pointMailAtNothing.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
    }

    /** A port on 127.0.0.1 where no SMTP server listens. */
    protected void pointMailAtNothing() throws Exception {
        // Binding port 0 finds a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so a send to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(s.getLocalPort()));
        }
    }

    /**
     * setAccessible allows writing private fields. The null receiver means only static fields
     * work, and an unknown name throws NoSuchFieldException.
     */
    protected static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs the work those steps posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the given one started last, as Android would. */
    protected static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each started screen is followed
        // at most once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started from " + from.getClass().getSimpleName(), next);
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected static String nextScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getShortClassName starts with a dot when the class is in the app's package, so removing
        // dots turns .ExtraMap into ExtraMap; null means nothing was started.
        return next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName().replace(".", "");
    }

    /** Waits for the AsyncTasks started so far, then runs what they handed to the main thread. */
    protected static void finishBackgroundWork() throws InterruptedException {
        // Waits at most 30 seconds; after that it carries on and idles the looper even if tasks
        // are still running.
        long end = System.currentTimeMillis() + 30000;
        while (backgroundTasks.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        idle();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static void wait(int seconds) {
        // Advances the main looper's clock by this many seconds and runs every posted task that
        // comes due, such as delayed dialogs or finish calls.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Taps row i of a list, as its user would. */
    protected static void tapRow(ListView list, int i) {
        // Measuring and laying out at 480 by 4000 pixels gives the list a size before the click.
        // The row passed to the click is built fresh by the adapter, with no recycled view; both
        // its position and its id are i.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, i);
        idle();
    }

    protected static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    /** The text of the Snackbar shown last. */
    protected static String snackbar(Activity a) {
        List<View> bars = new ArrayList<>();
        collect(a.getWindow().getDecorView(), android.support.design.R.id.snackbar_text, bars);
        // Takes the last snackbar text view found in depth-first order, or null when none is on
        // screen.
        return bars.isEmpty() ? null : ((TextView) bars.get(bars.size() - 1)).getText().toString();
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a dialog shows, with its title. */
    protected static List<String> dialogTexts() {
        Dialog d = dialog();
        assertNotNull("no dialog", d);
        // texts keeps empty strings and every visible TextView, so callers index into the result;
        // the title, when set, is always at index 0.
        List<String> out = texts(d.getWindow().getDecorView());
        CharSequence title = shadowOf(d).getTitle();
        if (title != null && title.length() > 0) {
            out.add(0, title.toString());
        }
        return out;
    }

    protected static void pressDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only the view's own visibility is checked, so a visible TextView inside a hidden parent
        // is still listed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    protected static void writeAppFile(String name, String contents) throws Exception {
        // MODE_PRIVATE replaces any earlier contents of the file; readAppFile reads the same file
        // back through getFileStreamPath.
        try (FileOutputStream out = app().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(contents.getBytes("UTF-8"));
        }
    }

    protected static String readAppFile(String name) throws Exception {
        return new String(Files.readAllBytes(app().getFileStreamPath(name).toPath()), "UTF-8");
    }

    /** The registration file as LoginActivity writes it. */
    protected static void registered(String name, String admno, String section) throws Exception {
        // The e-mail line is the lowercased name followed by a fixed domain, which is the value
        // ExtrasTest expects for Asha. The Firebase id value is on the line after its label.
        writeAppFile("UserData.txt", "Name: " + name + "\nAdmission No: " + admno + "\nSection: " + section
                + "\nMobile: 9876543210\nE-Mail: " + name.toLowerCase() + "@mail.example\nFirebase Id:\ntoken");
    }

    /** Adds a record under a path of the database, as the app's operators would. */
    protected static void push(String path, Object value) {
        // push() makes a new unique key, so repeated calls add records instead of replacing one;
        // idle delivers the write.
        FirebaseDatabase.getInstance().getReference(path).push().setValue(value);
        idle();
    }

    /** Reads a node of the database: a String, a Map of children, or null. */
    protected static Object get(String path) {
        // The one-element array lets the anonymous listener pass its value out. It stays null if
        // the listener does not fire during idle or if the read is cancelled.
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out[0];
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> node(String path) {
        return (Map<String, Object>) get(path);
    }

    protected static Map<String, String> entry(String name, String url) {
        return map("name", name, "url", url);
    }

    /** A record from key, value, key, value, ... */
    protected static Map<String, String> map(String... keysAndValues) {
        Map<String, String> m = new HashMap<>();
        // Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException at the
        // last key, and a repeated key keeps its later value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** The last topic change the messaging stand-in logged. */
    protected static String lastTopicLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseMessaging");
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    /** A file the user picks in a chooser: the chooser's result is a file Uri to it. */
    protected File pick(Activity screen, String name, byte[] bytes) throws Exception {
        // A new temporary folder for each call keeps two picked files with the same name apart.
        File picked = new File(temp.newFolder(), name);
        Files.write(picked.toPath(), bytes);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Hands RESULT_OK and a file Uri to the screen's onActivityResult, as the chooser would
        // after the user picks the file.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        return picked;
    }

    protected static void grantStorage() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Checks the Snackbar shown, then lets it time out, so the next one can show. */
    protected static void assertSnackbar(Activity a, String text) {
        // Idling first attaches a snackbar that the last step posted. The four-second wait then
        // lets it leave the screen before the next snackbar is checked.
        idle();
        assertEquals(text, snackbar(a));
        wait(4);
    }
}
