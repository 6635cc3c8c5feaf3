/*
 * Drives the app's start-up and account screens through Robolectric, using helpers inherited from
 * AppTest. Each test opens an activity, acts on its views, then checks the screen it starts next,
 * the database nodes it writes, the mail it sends, and its toasts and dialogs. First launch runs
 * through welcome, section pick and registration, while a returning launch goes through the splash
 * to the dashboard. The other tests cover the dashboard menu, changing section and the contact
 * form. Mail tests set up mail before opening the screen and call finishBackgroundWork before
 * checking anything sent off the main thread.
 */
package com.altebex.iitismfyk;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import java.util.Map;

import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First launch, registration, returning launch, the dashboard and its menu, change section, contact developer. */
public class StartJobsTest extends AppTest {

    @Test
    public void firstLaunchGoesThroughWelcomeAndSectionToRegistration() throws Exception {
        startMailServer();
        // Subscribing to a topic first lets the assertion after the section pick show that earlier
        // topics are dropped: the list there holds All and B, but no longer A.
        FirebaseMessaging.getInstance().subscribeToTopic("A");
        Activity launcher = open(Section_SubsribtionManager.class);
        Activity welcome = follow(launcher);
        assertTrue(welcome instanceof WelcomeActivity);
        // The launcher hands off and finishes rather than staying beneath the welcome screen.
        assertTrue(launcher.isFinishing());

        click(welcome, R.id.welcome_bttn);
        Activity pick = follow(welcome);
        assertTrue(pick instanceof Section_SubsribtionManager);
        click(pick, R.id.sec_bttn);
        // With no section chosen, pressing the button only shows a snackbar and no screen follows.
        assertSnackbar(pick, "Please Select an option.");
        assertNull(nextScreen(pick));

        ((Spinner) pick.findViewById(R.id.sec_spinner)).setSelection(2);
        // Spinner position 2 selects section B, as both the topic log and the stored Section field
        // below show.
        click(pick, R.id.sec_bttn);
        assertEquals("subscribed to All; topics [All, B]", lastTopicLog());
        Activity login = follow(pick);
        assertTrue(login instanceof LoginActivity);

        type(login, R.id.login_name, "Asha K.");
        type(login, R.id.login_admno, "16JE0001");
        type(login, R.id.login_room, "9876543210");
        type(login, R.id.login_email, "asha@mail.example");
        click(login, R.id.login_bttn);
        // Registration mails and writes in the background, so that work is finished before any of
        // it is checked.
        finishBackgroundWork();

        // Waits up to 10000 ms for one message to reach the local mail server.
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("New Registration (16JE0001 )", sent.getSubject());
        assertTrue(((String) sent.getContent()).contains("Name of User : Asha K."));
        // Users are filed under their section, and the single child is a generated key that wraps
        // the profile.
        Map<String, Object> users = node("USER DATABASE/B");
        assertEquals(1, users.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> profile = (Map<String, Object>) ((Map<String, Object>) users.values().iterator().next()).get("Asha K ( 16JE0001 )");
        assertEquals("Asha K.", profile.get("name"));
        assertEquals("B", profile.get("Section"));
        assertEquals("9876543210", profile.get("Mobile"));
        assertEquals("asha@mail.example", profile.get("Email"));
        // The same details are also saved to an app file, one labelled line each.
        assertTrue(readAppFile("UserData.txt").startsWith("Name: Asha K.\nAdmission No: 16JE0001\nSection: B\nMobile: 9876543210\nE-Mail: asha@mail.example"));
        // Registering clears the first-launch flag, so the next start takes the returning path.
        assertFalse(new PrefManager(app()).isFirstTimeLaunch());
        assertEquals("Successfully Registered, Welcome !", toast());
        assertEquals("SplashScreenManager", nextScreen(login));
    }

    @Test
    public void registrationRefusesEachBadField() throws Exception {
        // Each row holds name, admission number, mobile, email and the expected snackbar, with one
        // bad field per row; for example, a nine-digit and a thirteen-digit mobile both fail the
        // same check.
        String[][] cases = {
                {"A", "16JE0001", "9876543210", "a@mail.example", "Please Enter a Valid Name"},
                {"Asha", "16J", "9876543210", "a@mail.example", "Please Enter a Valid Admission No."},
                {"Asha", "16JE0001", "987654321", "a@mail.example", "Go on check your No."},
                {"Asha", "16JE0001", "9198765432101", "a@mail.example", "Go on check your No."},
                {"Asha", "16JE0001", "9876543210", "asha.mail.example", "Please Check your E-mail Once Again"},
        };
        for (String[] c : cases) {
            // A fresh activity per case keeps an earlier error image or text from carrying into
            // the next case.
            Activity login = open(LoginActivity.class);
            type(login, R.id.login_name, c[0]);
            type(login, R.id.login_admno, c[1]);
            type(login, R.id.login_room, c[2]);
            type(login, R.id.login_email, c[3]);
            click(login, R.id.login_bttn);
            assertSnackbar(login, c[4]);
            ImageView image = (ImageView) login.findViewById(R.id.login_imgview);
            // Besides the snackbar, a refusal swaps the header image to the error drawable.
            assertEquals(R.drawable.login_error, shadowOf(image.getDrawable()).getCreatedFromResId());
            assertNull(nextScreen(login));
        }
        // None of the refused cases may write anything to the user database.
        assertNull(get("USER DATABASE"));
    }

    @Test
    public void returningLaunchShowsTheDashboardAndListsTheUserOnline() throws Exception {
        registered("Ravi", "16JE0002", "C");
        // Clearing the first-launch flag sends the launcher to the splash instead of the welcome
        // screen.
        new PrefManager(app()).setFirstTimeLaunch(false);
        Activity launcher = open(Section_SubsribtionManager.class);
        Activity splash = follow(launcher);
        assertTrue(splash instanceof SplashScreenManager);
        // The splash has started nothing after wait(2), but has done so after a further wait(1).
        wait(2);
        assertNull(nextScreen(splash));
        wait(1);
        // The dashboard is built from the splash's intent with a controller, so the test can later
        // drive it through pause, stop and destroy.
        org.robolectric.android.controller.ActivityController<DashboardTabbed> controller =
                org.robolectric.Robolectric.buildActivity(DashboardTabbed.class, shadowOf(splash).getNextStartedActivity()).setup();
        idle();
        DashboardTabbed dashboard = controller.get();

        TabLayout tabs = (TabLayout) dashboard.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Hard Sem", tabs.getTabAt(0).getText());
        assertEquals("Easy Sem", tabs.getTabAt(1).getText());
        assertEquals("Extras", tabs.getTabAt(2).getText());
        ListView hard = (ListView) dashboard.findViewById(R.id.tab1_list);
        // The Hard Sem tab lists eight categories, with Books first.
        assertEquals(8, hard.getAdapter().getCount());
        assertEquals("Books", hard.getAdapter().getItem(0));

        // Opening the dashboard adds one presence entry holding the user's name and this device's
        // instance token.
        Map<String, Object> online = node(Config.PresenceRef);
        assertEquals(1, online.size());
        Map<?, ?> me = (Map<?, ?>) online.values().iterator().next();
        assertEquals("Ravi", me.get("name"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), me.get("url"));

        // Tearing the dashboard down must remove the presence node entirely.
        controller.pause().stop().destroy();
        assertNull(get(Config.PresenceRef));
    }

    @Test
    public void dashboardMenuOpensItsFiveScreens() throws Exception {
        registered("Ravi", "16JE0002", "C");
        DashboardTabbed dashboard = open(DashboardTabbed.class);
        // Menu ids and expected screen names are paired by index.
        int[] items = {R.id.action_notifications, R.id.action_premium, R.id.action_seniors, R.id.action_section, R.id.action_contact};
        String[] screens = {"FirebaseListPopulateForNotifications", "PremiumLogin", "SeniorDataManagementActivity", "Section_Change", "ContactDeveloper"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(dashboard).clickMenuItem(items[i]));
            assertEquals(screens[i], nextScreen(dashboard));
        }
    }

    @Test
    public void changeSectionMovesTheSectionTopicOnly() throws Exception {
        // The device starts on section B plus All; picking position 3 replaces B with C, while All
        // stays.
        FirebaseMessaging.getInstance().subscribeToTopic("B");
        FirebaseMessaging.getInstance().subscribeToTopic("All");
        Activity change = open(Section_Change.class);
        click(change, R.id.sec_bttn);
        assertSnackbar(change, "Please Select an option.");
        assertNull(nextScreen(change));

        ((Spinner) change.findViewById(R.id.sec_spinner)).setSelection(3);
        click(change, R.id.sec_bttn);
        assertEquals("subscribed to C; topics [All, C]", lastTopicLog());
        // The chosen section is also kept in the shared Config state.
        assertEquals("C", Config.sec);
        assertEquals("LoginActivity", nextScreen(change));
    }

    @Test
    public void contactDeveloperMailsTheTextAndThanks() throws Exception {
        startMailServer();
        Activity contact = open(ContactDeveloper.class);
        type(contact, R.id.bug_text, "Please add the 2nd year papers.");
        click(contact, R.id.bug_bttn);
        finishBackgroundWork();
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("Contact Developer", sent.getSubject());
        // The body is the typed text followed by a line with the instance token; mail transport's
        // CRLF endings are normalised and the text trimmed before comparing.
        assertEquals("Please add the 2nd year papers.\nFirebaseInstanceId : " + FirebaseInstanceId.getInstance().getToken(),
                ((String) sent.getContent()).replace("\r\n", "\n").trim());
        // The thank-you dialog is checked only after wait(15).
        wait(15);
        assertEquals("Thank You", dialogTexts().get(0));
    }

    @Test
    public void contactDeveloperWithoutMailServerShowsTheInternetError() throws Exception {
        // With no mail server to reach, the send fails, and the user gets an "Attention !" dialog
        // plus an internet toast.
        pointMailAtNothing();
        Activity contact = open(ContactDeveloper.class);
        type(contact, R.id.bug_text, "Please add the 2nd year papers.");
        click(contact, R.id.bug_bttn);
        finishBackgroundWork();
        wait(15);
        assertEquals("Attention !", dialogTexts().get(0));
        assertEquals("Please Check Your Internet Connection !", toast());
    }
}
