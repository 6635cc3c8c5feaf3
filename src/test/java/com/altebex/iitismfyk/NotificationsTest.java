/*
 * Drives the push-notification path end to end under Robolectric. A data map goes into
 * NotificationBuildingService, the posted notification's content intent is read back, and that
 * intent opens NotificationWindow, whose buttons are clicked and whose started activities are
 * checked. The recent-notifications screen is tested by pushing records under
 * Config.NotificationRef and asserting which rows FirebaseListPopulateForNotifications shows, in
 * what order, and how it reacts to removals, closing, an empty section and admin settings. The
 * tests share static state through Config and the list screen's static fields, so several
 * assertions read what the preceding click left behind.
 */
package com.altebex.iitismfyk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push arriving, the notification window, and the recent-notifications list. */
public class NotificationsTest extends AppTest {

    /**
     * Builds a push payload for subscription B with a fixed body and the regular sound. Only the
     * title, image, window flag and link vary between tests, and the window flag is passed as the
     * text TRUE or FALSE.
     */
    private static Map<String, String> message(String title, String image, String inWindow, String url) {
        return map("title", title, "message", "The maths exam moves to Friday.", "subscription", "B", "image", image,
                "inNotificationWindow", inWindow, "sound", "regsound", "url", url);
    }

    /** Hands a message to the service as the host would; gives the notification it posted. */
    private static Notification arrive(Map<String, String> data) {
        // A new service instance is set up for every arrival, so one message does not depend on an
        // object used by an earlier one.
        NotificationBuildingService service = Robolectric.setupService(NotificationBuildingService.class);
        service.onMessageReceived(new RemoteMessage(data, null));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is expected to post under notification id 4. A later post with the same id
        // replaces the earlier one, so repeated arrivals in one test overwrite each other and this
        // lookup returns the latest.
        Notification posted = shadowOf(manager).getNotification(4);
        // Checking the title ties the returned notification to this message rather than to an
        // earlier one posted under the same id.
        assertEquals(data.get("title"), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return posted;
    }

    private static Intent tap(Notification notification) {
        // The content intent is a PendingIntent, and its shadow keeps the wrapped Intent, which is
        // the Intent a tap would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushPostsANotificationThatOpensTheWindowWithItsLink() {
        // An empty image with the window flag TRUE and a link: expect a link button and no
        // download button.
        Notification posted = arrive(message("Exam moved", "", "TRUE", "https://example.org/exam"));
        Intent tap = tap(posted);
        assertEquals("The maths exam moves to Friday.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound name from the payload becomes a raw resource URI inside the app package, so
        // regsound resolves to res/raw/regsound.
        assertEquals("android.resource://com.altebex.iitismfyk/raw/regsound", String.valueOf(posted.sound));
        assertEquals(NotificationWindow.class.getName(), tap.getComponent().getClassName());

        Activity window = open(NotificationWindow.class, tap);
        assertEquals("Exam moved", ((TextView) window.findViewById(R.id.not_title)).getText().toString());
        assertEquals("The maths exam moves to Friday.", ((TextView) window.findViewById(R.id.not_body)).getText().toString());
        // An empty image string hides the download button.
        assertEquals(View.GONE, window.findViewById(R.id.download_not_img_bttn).getVisibility());
        Button link = (Button) window.findViewById(R.id.not_bttn);
        assertEquals("Go to Link", link.getText().toString());
        click(window, R.id.not_bttn);
        // The link button starts a chooser, so the URL is read from the Intent inside the
        // chooser's EXTRA_INTENT rather than from the chooser itself.
        Intent chooser = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://example.org/exam", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void windowOffersTheImageDownloadAndGoesBackWithoutALink() {
        // A non-empty image with an empty link: the download button shows, and the link button
        // leads back instead of opening a URL.
        Activity window = open(NotificationWindow.class, tap(arrive(message("Fest poster", "http://127.0.0.1:1/poster.jpg", "TRUE", ""))));
        assertEquals(View.VISIBLE, window.findViewById(R.id.download_not_img_bttn).getVisibility());
        click(window, R.id.download_not_img_bttn);
        assertEquals("DownloadFile", nextScreen(window));
        // The window hands the file to download over through static Config fields rather than
        // intent extras, so they can be read straight after the click. The name must keep the
        // NotificationImage_ prefix and hold no colon.
        assertTrue(Config.downloadFileName.startsWith("NotificationImage_"));
        assertFalse(Config.downloadFileName.contains(":"));
        assertEquals("http://127.0.0.1:1/poster.jpg", Config.downloadFileUrl);
        // With an empty link the same button leads to SplashScreenManager and finishes the window.
        click(window, R.id.not_bttn);
        assertEquals("SplashScreenManager", nextScreen(window));
        assertTrue(window.isFinishing());

        // A FALSE window flag makes the window finish at once.
        Activity notInWindow = open(NotificationWindow.class, tap(arrive(message("Silent", "", "FALSE", ""))));
        assertTrue(notInWindow.isFinishing());

        // With only a title and a message, the body still shows and the download button stays
        // hidden, so the absent keys must not break the window.
        Activity bare = open(NotificationWindow.class, tap(arrive(map("title", "Bare", "message", "Only text"))));
        assertEquals("Only text", ((TextView) bare.findViewById(R.id.not_body)).getText().toString());
        assertEquals(View.GONE, bare.findViewById(R.id.download_not_img_bttn).getVisibility());
    }

    /**
     * Pushes a record the way a sender would. Firebase push keys sort by creation time, so calling
     * this in sequence stores the records oldest first.
     */
    private static void request(String section, String title) {
        push(Config.NotificationRef, map("SENDER - SECTION", "Priya - " + section, "subscription", section, "title", title,
                "message", "Details of " + title, "image", "", "inNotificationWindow", "TRUE", "sound", "regsound", "url", ""));
    }

    @Test
    public void recentNotificationsListsTheNewestEightOfTheSectionNewestFirst() throws Exception {
        // Registers a user in section B, so the list is filtered to section B records.
        registered("Asha", "16JE0001", "B");
        for (int i = 1; i <= 9; i++) {
            request("B", "Notice " + i);
        }
        // This tenth record uses the key SENDER_SECTION instead of SENDER - SECTION and carries a
        // link. It is still expected in the list, so listing must not depend on that sender key.
        // Its URL is checked after tapping row 0.
        push(Config.NotificationRef, map("SENDER_SECTION", "Priya - B", "subscription", "B", "title", "Notice 10", "message",
                "Details of Notice 10", "image", "", "inNotificationWindow", "TRUE", "sound", "regsound", "url", "https://example.org/ten"));
        // This section C record must be left out for a section B user.
        request("C", "Other section");
        Activity recent = open(FirebaseListPopulateForNotifications.class);
        ListView list = (ListView) recent.findViewById(R.id.listView);
        List<String> expected = new ArrayList<>();
        // Ten B records exist and the list keeps the newest eight, Notice 10 down to Notice 3, so
        // Notice 1 and Notice 2 drop out.
        for (int i = 10; i >= 3; i--) {
            expected.add("Notice " + i);
        }
        assertEquals(expected, rows(list));
        // The row's second text line carries the message body.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Details of Notice 10", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // Row 1 is Notice 9. Tapping it opens the window variant for past notifications, showing
        // that record's title and body.
        tapRow(list, 1);
        Activity window = follow(recent);
        assertTrue(window instanceof NotificationWindowForLastFewNotiOption);
        assertEquals("Notice 9", ((TextView) window.findViewById(R.id.not_title)).getText().toString());
        assertEquals("Details of Notice 9", ((TextView) window.findViewById(R.id.not_body)).getText().toString());
        // Tapping the newest row stores its link in the list screen's static urls field.
        tapRow(list, 0);
        assertEquals("https://example.org/ten", FirebaseListPopulateForNotifications.urls);
    }

    @Test
    public void aDeletedNotificationTakesItsRowAndItsRecord() throws Exception {
        registered("Asha", "16JE0001", "B");
        for (String title : Arrays.asList("Old", "Middle", "New")) {
            request("B", title);
        }
        Activity recent = open(FirebaseListPopulateForNotifications.class);
        // The screen is already open when the record is removed, so the change must reach it
        // through a live listener rather than at load time.
        List<String> keys = new ArrayList<>(node(Config.NotificationRef).keySet());
        FirebaseDatabase.getInstance().getReference(Config.NotificationRef).child(keys.get(1)).removeValue();
        idle();
        ListView list = (ListView) recent.findViewById(R.id.listView);
        // Newest first with Middle gone leaves New then Old. Row 1 now points at Old, and tapping
        // it sets the static title to Old.
        assertEquals(Arrays.asList("New", "Old"), rows(list));
        tapRow(list, 1);
        assertEquals("Old", FirebaseListPopulateForNotifications.title);
    }

    @Test
    public void closedRecentNotificationsNoLongerHearTheDatabase() throws Exception {
        registered("Asha", "16JE0001", "B");
        request("B", "Notice 1");
        // The activity is taken through its whole lifecycle to destroy before the database
        // changes.
        Robolectric.buildActivity(FirebaseListPopulateForNotifications.class).setup().pause().stop().destroy();
        String key = node(Config.NotificationRef).keySet().iterator().next();
        // Changing a field of a listed record would raise the refresh toast if a listener were
        // still attached. No toast shows that closing the screen detached it.
        FirebaseDatabase.getInstance().getReference(Config.NotificationRef).child(key).child("title").setValue("Changed");
        idle();
        assertFalse(ShadowToast.showedToast("Some data was refreshed please reopen."));
    }

    @Test
    public void recentNotificationsWithNoneForTheSectionCloses() throws Exception {
        // Only a section C record exists for a section B user, so there are no rows and the screen
        // shows its connection error toast and finishes.
        registered("Asha", "16JE0001", "B");
        request("C", "Other section");
        Activity recent = open(FirebaseListPopulateForNotifications.class);
        assertEquals("Unable To Display! Check Internet Connection.", toast());
        assertTrue(recent.isFinishing());
    }

    @Test
    public void adminSetsTheSectionAndCountForTheNextOpening() throws Exception {
        registered("Asha", "16JE0001", "B");
        request("C", "Older C notice");
        request("C", "Newest C notice");
        // Config.isAdmin is static, so setting it before opening reveals the admin panel on the
        // list screen.
        Config.isAdmin = true;
        Activity recent = open(FirebaseListPopulateForNotifications.class);
        assertEquals(View.VISIBLE, recent.findViewById(R.id.admin_add_book_data).getVisibility());
        // The firstName field takes the section and lastName takes the count. A non-numeric count
        // is refused with an error toast.
        type(recent, R.id.firstName, "C");
        type(recent, R.id.lastName, "two");
        click(recent, R.id.sendButton);
        assertEquals("Error in Request!", toast());
        // Entering 0 leaves Config.qtyforNoti at 10, so zero is not stored as a count.
        type(recent, R.id.lastName, "0");
        click(recent, R.id.sendButton);
        assertEquals(10, Config.qtyforNoti);
        // A count of 1 for section C makes the next opening show only the newest C record, even
        // though the registered user is in B.
        type(recent, R.id.lastName, "1");
        click(recent, R.id.sendButton);

        Activity next = open(FirebaseListPopulateForNotifications.class);
        assertEquals(Arrays.asList("Newest C notice"), rows((ListView) next.findViewById(R.id.listView)));
    }
}
