/*
 * Exercises the study-material screens with Robolectric: category, subject and file lists fed from
 * database paths, admin additions to those lists, the download screen against local HTTP servers,
 * and the staff contact list. Subject names live under DataBase/<sem>/Subjects/<category> and
 * files under DataBase/<sem>/<category>/<subject>, with each entry built by entry(name, url). The
 * list screens read which path to show from static Config fields, so tests either set those fields
 * or reach the screen through the dashboard taps that set them. Download tests run the transfer
 * with finishBackgroundWork, then check toasts, progress text and the saved file.
 */
package com.altebex.iitismfyk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Study material lists, the download screen and the staff contact list. */
public class StudyMaterialTest extends AppTest {

    @Test
    public void semesterTabsLeadFromCategoryToSubjectToFile() throws Exception {
        // URLs on port 1 are never fetched here; they only travel through the lists as data.
        push("DataBase/HardSem/Subjects/Notes", entry("Maths", "-"));
        push("DataBase/HardSem/Subjects/Notes", entry("Physics", "-"));
        push("DataBase/HardSem/Notes/Physics", entry("Optics.pdf", "http://127.0.0.1:1/optics.pdf"));
        push("DataBase/EasySem/Subjects/Books", entry("Chemistry", "-"));
        registered("Ravi", "16JE0002", "C");
        DashboardTabbed dashboard = open(DashboardTabbed.class);

        // Row 1 of the Hard Sem tab opens the Notes subjects, as the rows listed next show.
        tapRow((ListView) dashboard.findViewById(R.id.tab1_list), 1);
        Activity subjects = follow(dashboard);
        assertTrue(subjects instanceof FirebaseListPopulate);
        ListView subjectList = (ListView) subjects.findViewById(R.id.listView);
        // Subjects appear in the order they were pushed.
        assertEquals(Arrays.asList("Maths", "Physics"), rows(subjectList));
        // A category that has subjects keeps its screen open, unlike the empty one tested below.
        assertFalse(subjects.isFinishing());

        // Tapping Physics opens the files under DataBase/HardSem/Notes/Physics.
        tapRow(subjectList, 1);
        Activity files = follow(subjects);
        assertTrue(files instanceof FirebaseListPopulateToDownload);
        ListView fileList = (ListView) files.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Optics.pdf"), rows(fileList));

        tapRow(fileList, 0);
        Activity download = follow(files);
        assertTrue(download instanceof DownloadFile);
        assertEquals("Optics.pdf", ((TextView) download.findViewById(R.id.FileNametxtView)).getText().toString());
        // The tapped entry's URL reaches the download screen through a static field.
        assertEquals("http://127.0.0.1:1/optics.pdf", DownloadFile.file_url);

        // Row 0 of the Easy Sem tab reads the EasySem tree instead.
        tapRow((ListView) dashboard.findViewById(R.id.tab2_list), 0);
        Activity easy = follow(dashboard);
        assertEquals(Arrays.asList("Chemistry"), rows((ListView) easy.findViewById(R.id.listView)));
    }

    @Test
    public void emptyCategoryClosesWithItsToast() {
        // Nothing is stored under the Tutorials category, so the subject screen toasts and closes
        // itself.
        Config.sem = "HardSem";
        Config.downloadDatabaseCategory = "Tutorials";
        Activity subjects = open(FirebaseListPopulate.class);
        assertEquals("Unable To Display! Check Internet Connection.", toast());
        assertTrue(subjects.isFinishing());
    }

    @Test
    public void outOfOrderSubjectShowsTheNoticeThenCloses() {
        // A file list whose entry is named ACTIVATE_OUT_OF_ORDER shows a notice instead of files.
        push("DataBase/HardSem/Books/Maths", entry("ACTIVATE_OUT_OF_ORDER", "-"));
        Config.sem = "HardSem";
        Config.downloadDatabaseCategory = "Books";
        Config.downloadDatabaseSubCategory = "Maths";
        Activity files = open(FirebaseListPopulateToDownload.class);
        assertEquals("Sorry! Teomporarily Out.", dialogTexts().get(0));
        // The screen waits before closing: it is still open right after the dialog and finishing
        // after wait(5).
        assertFalse(files.isFinishing());
        wait(5);
        assertTrue(files.isFinishing());
    }

    @Test
    public void adminAddsASubjectThatThenIsListed() {
        push("DataBase/HardSem/Subjects/Books", entry("Maths", "-"));
        // Admin mode reveals the add form, whose firstName field takes the label and whose
        // lastName field takes the URL.
        Config.isAdmin = true;
        Config.sem = "HardSem";
        Config.downloadDatabaseCategory = "Books";
        Activity subjects = open(FirebaseListPopulate.class);
        assertEquals(View.VISIBLE, subjects.findViewById(R.id.admin_add_book_data).getVisibility());
        type(subjects, R.id.firstName, "Electrical");
        type(subjects, R.id.lastName, "http://127.0.0.1:1/electrical");
        click(subjects, R.id.sendButton);
        assertTrue(dialogTexts().contains("You Are About to add Electrical to the Database"));
        // Confirming the dialog both appends the row after the existing ones and stores the name
        // and URL pair under the subjects path.
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Maths", "Electrical"), rows((ListView) subjects.findViewById(R.id.listView)));
        Map<String, Object> stored = node("DataBase/HardSem/Subjects/Books");
        assertTrue(stored.containsValue(entry("Electrical", "http://127.0.0.1:1/electrical")));
    }

    @Test
    public void adminAddsKeepEachRowWithItsEntry() {
        // Each list screen starts from one old entry and gets two admin adds, giving three rows.
        // Tapping row 2 must give the URL of Second, which shows each row still lines up with its
        // own entry and not a neighbour's.
        Config.isAdmin = true;
        Config.sem = "HardSem";
        Config.downloadDatabaseCategory = "Books";
        Config.downloadDatabaseSubCategory = "Maths";
        // Paths and screens are paired by index; the last pair is the staff contact list.
        String[] paths = {"DataBase/HardSem/Books/Maths", "DataBase/HardSem/Subjects/Books", Config.StaffRef};
        Class<?>[] screens = {FirebaseListPopulateToDownload.class, FirebaseListPopulate.class, ExtraContacts.class};
        for (int i = 0; i < screens.length; i++) {
            push(paths[i], entry("Old", "-"));
            Activity list = open(screens[i].asSubclass(Activity.class));
            for (String name : Arrays.asList("First", "Second")) {
                type(list, R.id.firstName, name);
                type(list, R.id.lastName, "http://127.0.0.1:1/" + name);
                click(list, R.id.sendButton);
                pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
            }
            assertEquals(screens[i].getSimpleName(), 3, ((ListView) list.findViewById(R.id.listView)).getCount());
            tapRow((ListView) list.findViewById(R.id.listView), 2);
            assertEquals("http://127.0.0.1:1/Second", Config.downloadFileUrl);
        }
    }

    @Test
    public void closedListScreensNoLongerHearTheDatabase() {
        Config.sem = "HardSem";
        Config.downloadDatabaseCategory = "Books";
        Config.downloadDatabaseSubCategory = "Maths";
        String[] paths = {"DataBase/HardSem/Subjects/Books", "DataBase/HardSem/Books/Maths", Config.StaffRef, Config.PresenceRef};
        Class<?>[] screens = {FirebaseListPopulate.class, FirebaseListPopulateToDownload.class, ExtraContacts.class, CheckPresence.class};
        // For each screen, one entry is pushed, the screen runs its full lifecycle and is
        // destroyed, and then that entry is changed; a destroyed screen that still reacted would
        // show the refresh toast.
        for (int i = 0; i < screens.length; i++) {
            push(paths[i], entry("Maths", "-"));
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().pause().stop().destroy();
            String key = node(paths[i]).keySet().iterator().next();
            // Writing to the existing key changes that child rather than adding a new one.
            FirebaseDatabase.getInstance().getReference(paths[i]).child(key).setValue(entry("Maths", "+"));
            idle();
            assertFalse(screens[i].getSimpleName(), ShadowToast.showedToast("Some data was refreshed please reopen."));
        }
    }

    @Test
    public void listScreensClosedBeforeTheTimeoutShowNoDialog() {
        // Both screens are finished at once, and after wait(30) no dialog may be showing, so their
        // timeout must not fire once they are closed.
        open(CheckPresence.class).finish();
        open(ExtraContacts.class).finish();
        wait(30);
        assertFalse(dialog() != null && dialog().isShowing());
    }

    @Test
    public void directDownloadSavesTheServedBytes() throws Exception {
        // Each byte is i * 7 cut to eight bits; for example, i = 40 gives 280, stored as 24. A
        // shifted or truncated copy therefore fails the comparison.
        final byte[] served = new byte[5000];
        for (int i = 0; i < served.length; i++) {
            served[i] = (byte) (i * 7);
        }
        HttpServer server = serve(served);
        try {
            // Storage permission is granted up front, so the click downloads instead of asking for
            // permission.
            shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Config.downloadFileUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/notes.pdf";
            Config.downloadFileName = "notes.pdf";
            Activity download = open(DownloadFile.class);
            click(download, R.id.btnProgressBar);
            finishBackgroundWork();
            assertTrue(ShadowToast.showedToast("Download Complete !"));
            assertTrue(((TextView) download.findViewById(R.id.progresstxt)).getText().toString().startsWith("100%"));
            // The file must land in Config.downloadFileLocation under Config.downloadFileName,
            // byte for byte.
            assertArrayEquals(served, Files.readAllBytes(new File(Config.downloadFileLocation, "notes.pdf").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void directDownloadCutShortIsNoSuccess() throws Exception {
        // Port 0 takes a free port on the loopback address, with a backlog of 5.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread() {
            @Override
            public void run() {
                // Each answer promises 5000 bytes, sends 2000, then resets the connection.
                while (!server.isClosed()) {
                    try (Socket client = server.accept()) {
                        client.getInputStream().read(new byte[4096]);
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n".getBytes("US-ASCII"));
                        client.getOutputStream().write(new byte[2000]);
                        // Linger on with a zero timeout makes the close reset the connection
                        // instead of ending it in order, so the short body ends in an error rather
                        // than a plain end of stream.
                        client.setSoLinger(true, 0);
                    } catch (java.io.IOException e) {
                        // accept fails once the socket is closed in the finally block, which ends
                        // this thread.
                        return;
                    }
                }
            }
        }.start();
        try {
            shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Config.downloadFileUrl = "http://127.0.0.1:" + server.getLocalPort() + "/notes.pdf";
            Config.downloadFileName = "notes.pdf";
            Activity download = open(DownloadFile.class);
            click(download, R.id.btnProgressBar);
            finishBackgroundWork();
            // A short body must count as an error, never as a completed download.
            assertTrue(ShadowToast.showedToast("Error Downloading File"));
            assertFalse(ShadowToast.showedToast("Download Complete !"));
        } finally {
            server.close();
        }
    }

    @Test
    public void directDownloadAsksForStorageAgainAfterARefusal() {
        // With the rationale flag set and no permission granted, the click must ask for storage
        // permission again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity download = open(DownloadFile.class);
        click(download, R.id.btnProgressBar);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(download).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void downloadRefusesANameThatLeavesTheFolder() throws Exception {
        HttpServer server = serve(new byte[]{1, 2, 3});
        try {
            shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Config.downloadFileUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
            // A name with a parent step would resolve outside the download folder; the test
            // expects an error toast, the screen closing, and no file x beside that folder.
            Config.downloadFileName = "../x";
            Activity download = open(DownloadFile.class);
            click(download, R.id.btnProgressBar);
            finishBackgroundWork();
            assertTrue(ShadowToast.showedToast("Error Downloading File"));
            assertTrue(download.isFinishing());
            assertFalse(new File(new File(Config.downloadFileLocation).getParentFile(), "x").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadWithBrowserHandsTheUrlToAChooser() {
        Config.downloadFileUrl = "http://127.0.0.1:1/notes.pdf";
        Config.downloadFileName = "notes.pdf";
        Activity download = open(DownloadFile.class);
        click(download, R.id.btnOpenlink);
        // The open-link button starts a chooser whose wrapped intent carries the URL as its data.
        Intent chooser = shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:1/notes.pdf", view.getDataString());
    }

    @Test
    public void staffContactsListOpensTheTappedEntry() throws Exception {
        push(Config.StaffRef, entry("Dr. A. Kumar", "http://127.0.0.1:1/kumar.vcf"));
        push(Config.StaffRef, entry("Dr. B. Sen", "http://127.0.0.1:1/sen.vcf"));
        registered("Ravi", "16JE0002", "C");
        DashboardTabbed dashboard = open(DashboardTabbed.class);
        ((ViewPager) dashboard.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        // Row 6 of the Extras list opens the staff contacts.
        tapRow((ListView) dashboard.findViewById(R.id.tab3_list), 6);
        Activity contacts = follow(dashboard);
        ListView list = (ListView) contacts.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Dr. A. Kumar", "Dr. B. Sen"), rows(list));
        tapRow(list, 1);
        // Tapping a contact reuses the download screen, with the name and URL set in Config.
        assertEquals("DownloadFile", nextScreen(contacts));
        assertEquals("Dr. B. Sen", Config.downloadFileName);
        assertEquals("http://127.0.0.1:1/sen.vcf", Config.downloadFileUrl);
    }

    private static HttpServer serve(final byte[] body) throws Exception {
        // Port 0 picks a free local port, and backlog 0 leaves the queue size to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Every path gets a 200 reply with the body's exact length as Content-Length, and
                // closing the stream ends the exchange.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }
}
