/*
 * Drives the screens behind the Extras tab as a user would. The tests tap each row of the tab,
 * fill in the contribute and document-request forms, upload a picked file and mail a bug report to
 * the local server. They also check that screens which only show a notice or open a link close
 * themselves. Timed behaviour is checked by advancing the main looper's clock, and uploads,
 * database records and mail are read back from the storage folder, the database and the mail
 * server.
 */
package com.altebex.iitismfyk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rows of the Extras tab. */
public class ExtrasTest extends AppTest {

    @Test
    public void extrasTabOpensEachRowsScreen() throws Exception {
        // DashboardTabbed reads the user profile on create, so a registration file must exist
        // first.
        registered("Ravi", "16JE0002", "C");
        DashboardTabbed dashboard = open(DashboardTabbed.class);
        ((ViewPager) dashboard.findViewById(R.id.container)).setCurrentItem(2);
        // Runs the switch to page 2, which is the Extras tab from the default branch of the
        // dashboard's pager adapter, so its list exists.
        idle();
        ListView extras = (ListView) dashboard.findViewById(R.id.tab3_list);
        // Listed in row order, so index i is the screen that row i starts.
        String[] screens = {"ExtraContribute", "ExtraSellBuy", "ExtraMap", "ExtraUtility", "ExtraBug", "ExtraMIS",
                "ExtraContacts", "ExtraRequestDoc", "ExtraCredits"};
        for (int i = 0; i < screens.length; i++) {
            tapRow(extras, i);
            // nextScreen consumes the intent, so each pass sees only the screen that its own tap
            // started.
            assertEquals(screens[i], nextScreen(dashboard));
        }
        // Credits is opened directly, because a tap only records the intent and starts nothing.
        Activity credits = open(ExtraCredits.class);
        assertTrue(texts(credits.findViewById(android.R.id.content)).contains("Credits"));
    }

    @Test
    public void contributeUploadsThePickedFileAndTellsTheAdmins() throws Exception {
        registered("Asha", "16JE0001", "B");
        // Granted before the screen opens, so the attach button goes straight to the chooser.
        grantStorage();
        Activity contribute = open(ExtraContribute.class);
        // The name, admission number and e-mail come from the registration file, and the name
        // field cannot be edited.
        EditText name = (EditText) contribute.findViewById(R.id.login_name);
        assertEquals("Asha", name.getText().toString());
        assertFalse(name.isEnabled());
        assertEquals("16JE0001", ((EditText) contribute.findViewById(R.id.login_admno)).getText().toString());
        assertEquals("asha@mail.example", ((EditText) contribute.findViewById(R.id.login_email)).getText().toString());

        // A1 fails the room check and Op fails the book-name check, each showing its own snackbar;
        // A-112 and Optics Notes pass further down.
        type(contribute, R.id.login_room, "A1");
        type(contribute, R.id.book_name, "Optics Notes");
        click(contribute, R.id.extra_attach);
        assertSnackbar(contribute, "Go on check your Room No.");
        type(contribute, R.id.login_room, "A-112");
        type(contribute, R.id.book_name, "Op");
        click(contribute, R.id.extra_attach);
        assertSnackbar(contribute, "A better Book Name Please!");
        assertNull(nextScreen(contribute));

        type(contribute, R.id.book_name, "Optics Notes");
        type(contribute, R.id.book_remarks, "Unit 3");
        click(contribute, R.id.extra_attach);
        byte[] bytes = "optics notes, unit 3".getBytes("UTF-8");
        // pick asserts that the chooser was started, then returns the file to the screen as the
        // chooser's result.
        pick(contribute, "optics_unit3.pdf", bytes);
        // The shown file name and the now-visible send button confirm that the pick was taken.
        assertEquals("File Selected: t3.pdf", ((EditText) contribute.findViewById(R.id.selectedfilename)).getText().toString());
        assertEquals(View.VISIBLE, contribute.findViewById(R.id.extra_sell_btn).getVisibility());

        click(contribute, R.id.extra_sell_btn);
        // The positive button of the confirm dialog starts the upload.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        File[] stored = new File(storage, "ExtraContribute").listFiles();
        assertEquals(1, stored.length);
        // The file is stored under the name, admission number, a number and the shown short file
        // name, with the picked bytes unchanged.
        assertTrue(stored[0].getName().matches("Asha - 16JE0001 - [0-9]+ - t3\\.pdf"));
        assertArrayEquals(bytes, Files.readAllBytes(stored[0].toPath()));
        // The upload also adds one notification request for the admin subscription that points at
        // the stored file's Uri.
        Map<String, Object> requests = node(Config.NotificationRef);
        assertEquals(1, requests.size());
        Map<?, ?> record = (Map<?, ?>) requests.values().iterator().next();
        assertEquals(Uri.fromFile(stored[0]).toString(), record.get("image"));
        assertEquals("AdminSubscription", record.get("subscription"));
        assertEquals("Received a Contribution!", record.get("title"));
        assertEquals("Asha - 16JE0001", record.get("SENDER - ADMNO"));
        assertTrue(((String) record.get("message")).contains("\nContributing Document : Optics Notes\nRemarks : Unit 3"));
        assertEquals("Thank You", dialogTexts().get(0));

        // A second contribution from the same screen must add a second file, not replace the
        // first.
        wait(1);
        click(contribute, R.id.extra_attach);
        pick(contribute, "physics_unit3.pdf", "physics".getBytes("UTF-8"));
        click(contribute, R.id.extra_sell_btn);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, new File(storage, "ExtraContribute").listFiles().length);
    }

    @Test
    public void contributeAsksForStorageAgainAfterARefusal() throws Exception {
        registered("Asha", "16JE0001", "B");
        // Storage is not granted and a rationale is due, so valid input makes the attach button
        // request the write permission.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity contribute = open(ExtraContribute.class);
        type(contribute, R.id.login_room, "A-112");
        type(contribute, R.id.book_name, "Optics Notes");
        click(contribute, R.id.extra_attach);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(contribute).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void extrasClosedBeforeTheirDelayShowNothingLater() throws Exception {
        // The screen is destroyed right after setup, and its notice dialog must not be showing.
        ActivityController<ExtraSellBuy> sellBuy = Robolectric.buildActivity(ExtraSellBuy.class).setup();
        sellBuy.pause().stop().destroy();
        assertFalse(dialog().isShowing());

        // The bug report goes to a port with no server, so the send fails in the background after
        // the screen is gone.
        pointMailAtNothing();
        ActivityController<ExtraBug> bug = Robolectric.buildActivity(ExtraBug.class).setup();
        type(bug.get(), R.id.bug_text, "The download button does nothing on Books.");
        click(bug.get(), R.id.bug_bttn);
        bug.pause().stop().destroy();
        finishBackgroundWork();
        // Advancing fifteen seconds runs any delayed work the destroyed screen left behind, and
        // none of it may show the connection toast.
        wait(15);
        assertFalse(ShadowToast.showedToast("Please Check Your Internet Connection !"));
    }

    @Test
    public void sellBuyShowsTheNoticeAndCloses() {
        Activity sellBuy = open(ExtraSellBuy.class);
        // The notice appears as a dialog, and five seconds later the screen finishes by itself.
        assertEquals("Sorry! Teomporarily Out.", dialogTexts().get(0));
        wait(5);
        assertTrue(sellBuy.isFinishing());

        Activity again = open(ExtraSellBuy.class);
        // Cancelling the dialog also closes the screen, with no wait.
        dialog().cancel();
        idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void mapAndMisOpenTheirLinksWhenAnAppCanAndClose() {
        // With no app able to view the link, nothing is started, but the screen still finishes.
        Activity mapWithoutApp = open(ExtraMap.class);
        assertNull(nextScreen(mapWithoutApp));
        assertTrue(mapWithoutApp.isFinishing());

        for (String url : new String[]{"https://www.google.co.in/maps/@23.8142145,86.4413758,18.75z?hl=en", "http://mis.iitism.ac.in"}) {
            // A browser registered for each exact link lets both screens resolve their view
            // intents.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "org.example.browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        }
        Activity map = open(ExtraMap.class);
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.google.co.in/maps/@23.8142145,86.4413758,18.75z?hl=en", view.getDataString());
        assertTrue(map.isFinishing());
        Activity mis = open(ExtraMIS.class);
        assertEquals("http://mis.iitism.ac.in", shadowOf(mis).getNextStartedActivity().getDataString());
        assertTrue(mis.isFinishing());
    }

    @Test
    public void utilityListsTheFourPlacesWithTheirHours() {
        // The list shows four places by name, and row 1, the library, holds its hours in the
        // description field.
        Activity utility = open(ExtraUtility.class);
        ListView list = (ListView) utility.findViewById(R.id.utility_list);
        assertEquals(Arrays.asList("Health Centre", "Library", "Gym", "Canteen(Jasper)"), rows(list));
        View library = list.getAdapter().getView(1, null, list);
        assertEquals("Weekdays: 9am-1pm and 1:30pm-10pm\nWeekends: 9am-1pm and 3pm-10pm",
                ((TextView) library.findViewById(R.id.dashboard_desc)).getText().toString());
    }

    @Test
    public void bugReportRefusesShortTextAndMailsARealOne() throws Exception {
        startMailServer();
        Activity bug = open(ExtraBug.class);
        // Text this short is refused with a snackbar, and no mail reaches the server even after
        // background work is done.
        type(bug, R.id.bug_text, "bad");
        click(bug, R.id.bug_bttn);
        assertSnackbar(bug, "Please Enter a better description.");
        finishBackgroundWork();
        assertEquals(0, mail.getReceivedMessages().length);

        type(bug, R.id.bug_text, "The download button does nothing on Books.");
        click(bug, R.id.bug_bttn);
        finishBackgroundWork();
        // Waits up to ten seconds for one message.
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("Bug Report", sent.getSubject());
        // The body is the report followed by the FirebaseInstanceId token. Line endings are turned
        // from SMTP's CRLF into LF and the ends trimmed before comparing.
        assertEquals("The download button does nothing on Books.\nFirebaseInstanceId : " + FirebaseInstanceId.getInstance().getToken(),
                ((String) sent.getContent()).replace("\r\n", "\n").trim());
        // The thank-you dialog appears only after the looper clock has moved on.
        wait(15);
        assertEquals("Thank You", dialogTexts().get(0));
    }

    @Test
    public void requestDocumentChecksAndMailsTheRequest() throws Exception {
        startMailServer();
        registered("Asha", "16JE0001", "B");
        Activity request = open(ExtraRequestDoc.class);
        // Room 12 fails the room check; the name field, checked after the click, is filled in from
        // the registration file.
        type(request, R.id.login_room, "12");
        type(request, R.id.book_name, "Maths Notes");
        click(request, R.id.extra_sell_btn);
        assertEquals("Asha", ((EditText) request.findViewById(R.id.login_name)).getText().toString());
        assertSnackbar(request, "Go on check your Room No.");
        type(request, R.id.login_room, "A-112");
        type(request, R.id.book_name, "Ma");
        click(request, R.id.extra_sell_btn);
        assertSnackbar(request, "A better Book Name Please!");

        type(request, R.id.book_name, "Maths Notes");
        click(request, R.id.extra_sell_btn);
        finishBackgroundWork();
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        assertEquals(1, mail.getReceivedMessages().length);
        MimeMessage sent = mail.getReceivedMessages()[0];
        // The subject carries the admission number and the book name, and the body carries the
        // room.
        assertEquals("Document Request (16JE0001 ) Maths Notes", sent.getSubject());
        assertTrue(((String) sent.getContent()).contains("Room No : A-112"));
        // The screen stays open right after sending and closes itself once fifteen seconds pass.
        assertFalse(request.isFinishing());
        wait(15);
        assertTrue(request.isFinishing());
    }
}
