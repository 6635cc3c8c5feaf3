/*
 * Exercises the premium portal under Robolectric. Credentials are pushed under
 * Config.premiumCredentialsRef, and then PremiumLogin, PremiumPortal, SendingNotifications and the
 * admin screens are driven through clicks, typed text and dialog buttons. Results are checked
 * where the screens leave them: the saved credentials file, database nodes, the topic log, static
 * Config and PremiumLogin fields, toasts and the next started screen. Static values set by one
 * step, such as PremiumLogin.id or Config.isAdmin, are what later steps depend on, so the order of
 * calls inside a test matters.
 */
package com.altebex.iitismfyk;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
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

/** Premium login and logout, sending notifications, the admin unlock and the admin tools. */
public class PremiumTest extends AppTest {

    /**
     * Stores one premium account in section B. The login pair and the sender label, built from
     * name and section, come from this record.
     */
    private static void premiumUser() {
        push(Config.premiumCredentialsRef, map("Name", "Priya", "Admission No", "15JE0100", "Mobile", "9876500000",
                "E-Mail", "priya@mail.example", "ID", "priya01", "Pass", "secret1", "Section", "B"));
    }

    @Test
    public void premiumLoginRefusesBadPairsAndStaysSignedIn() throws Exception {
        premiumUser();
        PremiumLogin login = open(PremiumLogin.class);
        EditText id = (EditText) login.findViewById(R.id.premium_login_id_textview);
        assertTrue(id.isEnabled());

        // An empty ID is flagged on the field itself before any lookup happens.
        click(login, R.id.premium_sign_in_button);
        assertEquals("Enter Valid Data", id.getError().toString());

        type(login, R.id.premium_login_id_textview, "priya01");
        type(login, R.id.premium_login_password_textview, "wrong");
        click(login, R.id.premium_sign_in_button);
        assertEquals("Authentication Failed!", toast());
        // A wrong password keeps the login screen open and starts no next screen.
        assertNull(nextScreen(login));
        assertFalse(login.isFinishing());

        type(login, R.id.premium_login_password_textview, "secret1");
        ((CheckBox) login.findViewById(R.id.premium_signedin_chkbox)).setChecked(true);
        // Counting toasts before the click proves that a successful login shows exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        click(login, R.id.premium_sign_in_button);
        assertEquals("Successful Login!", toast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("PremiumPortal", nextScreen(login));
        // With the stay-signed-in box checked, the pair is written to a file as two labelled
        // lines.
        assertEquals("ID: priya01\nPassword: secret1", readAppFile("PremiumUserCredentials.txt"));

        // Clearing the static id and pass makes the second opening rely only on the saved file to
        // go straight to the portal.
        PremiumLogin.id = "";
        PremiumLogin.pass = "";
        PremiumLogin again = open(PremiumLogin.class);
        assertEquals("PremiumPortal", nextScreen(again));
        assertEquals("ID: priya01\nPassword: secret1", readAppFile("PremiumUserCredentials.txt"));
    }

    @Test
    public void premiumLoginTimesOutWhenSavedCredentialsNoLongerMatch() throws Exception {
        premiumUser();
        open(PremiumLogin.class).finish();
        // The saved password no longer matches the stored account, so the automatic login neither
        // moves on nor fails at once.
        writeAppFile("PremiumUserCredentials.txt", "ID: priya01\nPassword: old");
        PremiumLogin login = open(PremiumLogin.class);
        assertNull(nextScreen(login));
        // After wait(30) a dialog titled Wait... is up, and cancelling it finishes the login
        // screen.
        wait(30);
        assertEquals("Wait...", dialogTexts().get(0));
        dialog().cancel();
        idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void premiumLoginLeftBeforeAnAnswerShowsNoDialog() {
        // Finishing the screen before the lookup answers must suppress the delayed dialog, so none
        // is shown over a finished activity.
        PremiumLogin login = open(PremiumLogin.class);
        login.finish();
        wait(30);
        assertFalse(dialog() != null && dialog().isShowing());
    }

    @Test
    public void logoutBlanksTheSavedCredentialsAndLeavesThePremiumTopics() throws Exception {
        // Starts signed in through the saved file and subscribed to the premium topic.
        writeAppFile("PremiumUserCredentials.txt", "ID: priya01\nPassword: secret1");
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("PremiumSubscription");
        Activity portal = open(PremiumPortal.class);
        click(portal, R.id.btn_p_louout);
        assertEquals("Sure Logout?", dialogTexts().get(0));
        // Confirming overwrites both values with <Removed> rather than deleting the file, drops
        // the PremiumSubscription topic and returns to DashboardTabbed.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ID: <Removed>\nPassword: <Removed>", readAppFile("PremiumUserCredentials.txt"));
        assertEquals("unsubscribed from PremiumSubscription; topics []", lastTopicLog());
        assertEquals("DashboardTabbed", nextScreen(portal));
    }

    @Test
    public void sendNotificationChecksConfirmsAndPushesTheRecord() throws Exception {
        premiumUser();
        // The static id tells the portal which stored account is sending, so the section and the
        // sender label come from that record.
        PremiumLogin.id = "priya01";
        Activity portal = open(PremiumPortal.class);
        click(portal, R.id.btn_p_sendNotification);
        Activity send = follow(portal);

        // Validation runs title first and then message: a one-letter title fails, then a short
        // message fails, and neither attempt writes to the database.
        type(send, R.id.et_title, "A");
        type(send, R.id.et_message, "The physics lab moves to room 204.");
        click(send, R.id.btn_send_noti);
        assertEquals("Invalid Title", ((EditText) send.findViewById(R.id.et_title)).getError().toString());
        type(send, R.id.et_title, "Lab moved");
        type(send, R.id.et_message, "Hey");
        click(send, R.id.btn_send_noti);
        assertEquals("Invalid Message", ((EditText) send.findViewById(R.id.et_message)).getError().toString());
        assertNull(get(Config.NotificationRef));

        type(send, R.id.et_message, "The physics lab moves to room 204.");
        ((RadioButton) send.findViewById(R.id.radio_sound_imp)).setChecked(true);
        ((CheckBox) send.findViewById(R.id.chkbx_advancedopt)).setChecked(true);
        ((CheckBox) send.findViewById(R.id.chkbx_url)).setChecked(true);
        // The Important sound, the advanced options and a link are chosen before sending.
        type(send, R.id.et_url, "http://example.org/lab");
        click(send, R.id.btn_send_noti);
        // The confirm dialog lists section, title, message, sound label, empty image and link, in
        // that order.
        assertEquals(Arrays.asList("Confirm ?", "B", "Lab moved", "The physics lab moves to room 204.", "Important", "", "http://example.org/lab"),
                dialogTexts().subList(0, 7));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        Map<String, Object> requests = node(Config.NotificationRef);
        assertEquals(1, requests.size());
        // The pushed record maps the Important choice to impsound and stamps the sender as name
        // and section joined by a spaced dash.
        assertEquals(map("SENDER - SECTION", "Priya - B", "subscription", "B", "title", "Lab moved",
                "message", "The physics lab moves to room 204.", "image", "", "inNotificationWindow", "TRUE",
                "sound", "impsound", "url", "http://example.org/lab"), requests.values().iterator().next());
        assertTrue(send.isFinishing());
    }

    @Test
    public void notificationImageIsUploadedForClassRepresentatives() throws Exception {
        premiumUser();
        PremiumLogin.id = "priya01";
        // Storage permission is granted up front, so picking an image does not stop at a
        // permission request.
        grantStorage();
        Activity send = open(SendingNotifications.class);
        type(send, R.id.et_title, "Fest poster");
        type(send, R.id.et_message, "See the poster for the fest.");
        ((Spinner) send.findViewById(R.id.not_lay_segment)).setSelection(1);
        ((CheckBox) send.findViewById(R.id.chkbx_advancedopt)).setChecked(true);
        ((CheckBox) send.findViewById(R.id.chkbx_img)).setChecked(true);
        // Arbitrary bytes are enough here, because the upload is compared byte for byte and never
        // decoded.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // The stored copy is expected under Notification_Images, named from the sender label and a
        // number, with the .jpg extension kept.
        pick(send, "poster_17.jpg", image);
        assertEquals("Sure Upload?", dialogTexts().get(0));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        File stored = new File(storage, "Notification_Images/Priya - B - 17.jpg");
        assertArrayEquals(image, Files.readAllBytes(stored.toPath()));
        // After the upload, the image URL field holds the file URI of the stored copy, which later
        // becomes the record's image value.
        String url = ((EditText) send.findViewById(R.id.et_imgurl)).getText().toString();
        assertEquals(android.net.Uri.fromFile(stored).toString(), url);

        ((CheckBox) send.findViewById(R.id.chkbx_url)).setChecked(true);
        // A link without a scheme is typed and the negative button cancels that send. The link box
        // is then unticked and the send confirmed.
        type(send, R.id.et_url, "example.org/old");
        click(send, R.id.btn_send_noti);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        ((CheckBox) send.findViewById(R.id.chkbx_url)).setChecked(false);
        click(send, R.id.btn_send_noti);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Map<?, ?> record = (Map<?, ?>) node(Config.NotificationRef).values().iterator().next();
        // Spinner position 1 sends the record to PremiumSubscription instead of the sender's
        // section. With no sound chosen the record gets regsound, and the unticked link box leaves
        // url empty.
        assertEquals("PremiumSubscription", record.get("subscription"));
        assertEquals(url, record.get("image"));
        assertEquals("regsound", record.get("sound"));
        assertEquals("", record.get("url"));
    }

    @Test
    public void notificationImageAsksForStorageAgainAfterARefusal() {
        // The rationale flag marks an earlier refusal, yet ticking the image box must still
        // request WRITE_EXTERNAL_STORAGE.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity send = open(SendingNotifications.class);
        ((CheckBox) send.findViewById(R.id.chkbx_img)).setChecked(true);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(send).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * A long press on the hidden button opens the Who are You ? dialog. Its text field has no id
     * the test can use, so it is found by walking the dialog's views.
     */
    private static void answerWhoAreYou(Activity portal, String secret) {
        portal.findViewById(R.id.secret_bttn_premiumportal).performLongClick();
        idle();
        assertEquals("Who are You ?", dialogTexts().get(0));
        findEditText(dialog().getWindow().getDecorView()).setText(secret);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void adminUnlockNeedsASecretWordAndTheAppSecret() {
        // Stores the word tiger under the secret node. The test expects the exact text of that
        // word followed by Config.secretWord to unlock. The word alone, or both wrapped in extra
        // characters, do not.
        push(Config.premiumSecret, map("w1", "tiger"));
        Activity portal = open(PremiumPortal.class);
        View secretButtons = portal.findViewById(R.id.secrtbtnslay);
        assertEquals(View.GONE, secretButtons.getVisibility());

        answerWhoAreYou(portal, "tiger");
        assertEquals(View.GONE, secretButtons.getVisibility());
        answerWhoAreYou(portal, "xtiger" + Config.secretWord + "x");
        assertEquals(View.GONE, secretButtons.getVisibility());
        assertFalse(Config.isAdmin);

        answerWhoAreYou(portal, "tiger" + Config.secretWord);
        assertEquals(View.VISIBLE, secretButtons.getVisibility());
        assertTrue(Config.isAdmin);
        // Unlocking also sets the static admin flag and adds JunkMessages to the topics next to
        // AdminSubscription.
        assertEquals("subscribed to JunkMessages; topics [AdminSubscription, JunkMessages]", lastTopicLog());
    }

    @Test
    public void adminBackupOpensTheExportDownload() {
        Activity portal = open(PremiumPortal.class);
        click(portal, R.id.btn_sectret_bkpdata);
        assertEquals("DownloadFile", nextScreen(portal));
        // The backup hands DownloadFile the database root in export format, with a file name that
        // starts with DataBackup and ends with .json.
        assertEquals("https://app-database.example/.json?format=export", Config.downloadFileUrl);
        assertTrue(Config.downloadFileName.startsWith("DataBackup"));
        assertTrue(Config.downloadFileName.endsWith(".json"));
    }

    @Test
    public void addPremiumUserChecksStoresAndMails() throws Exception {
        // Starts the local mail server that receives the notice mailed for a new account.
        startMailServer();
        Activity portal = open(PremiumPortal.class);
        click(portal, R.id.btn_sectret_addPremiumUser);
        Activity add = follow(portal);
        type(add, R.id.login_name, "Karan");
        type(add, R.id.login_admno, "15JE0200");
        type(add, R.id.login_room, "9876511111");
        type(add, R.id.login_email, "karan@mail.example");
        type(add, R.id.login_uid, "kar");
        type(add, R.id.login_pass, "pass123");
        type(add, R.id.login_pass_conf, "pass123");
        click(add, R.id.login_bttn);
        // A three-character ID is refused with a snackbar, then mismatched passwords are refused,
        // and neither attempt stores a record.
        assertSnackbar(add, "Enter Longer U-ID");
        type(add, R.id.login_uid, "karan01");
        type(add, R.id.login_pass_conf, "pass124");
        click(add, R.id.login_bttn);
        assertSnackbar(add, "Re-enter Passwords (Atleast 4 Characters)");
        assertNull(get(Config.premiumCredentialsRef));

        type(add, R.id.login_pass_conf, "pass123");
        ((Spinner) add.findViewById(R.id.sec_spinner)).setSelection(4);
        click(add, R.id.login_bttn);
        // Storing and mailing run off the main thread, so background work is drained before
        // checking.
        finishBackgroundWork();
        assertEquals(map("Name", "Karan", "Admission No", "15JE0200", "Mobile", "9876511111", "E-Mail", "karan@mail.example",
                "ID", "karan01", "Pass", "pass123", "Section", "D"), node(Config.premiumCredentialsRef).values().iterator().next());
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage sent = mail.getReceivedMessages()[0];
        // The subject carries the new name followed by a space inside the parentheses.
        assertEquals("New Premium User (Karan )", sent.getSubject());
        assertTrue(add.isFinishing());
    }

    @Test
    public void checkPresenceListsOnlineUsersAndCounts() {
        // One entry is a map holding a name and the other is a plain name-to-token value, and both
        // must be listed by name.
        push(Config.PresenceRef, map("name", "Asha"));
        push(Config.PresenceRef, entry("Ravi", "token-r"));
        Activity portal = open(PremiumPortal.class);
        click(portal, R.id.btn_sectret_chkpresence);
        // follow throws a checked exception while this test declares none, so it is wrapped in an
        // AssertionError.
        Activity presence = null;
        try {
            presence = follow(portal);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ListView list = (ListView) presence.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Asha", "Ravi"), rows(list));
        // Tapping a row fills the two fields with that entry's name and token. The send button
        // then replaces them with the online count, here 2.
        tapRow(list, 1);
        assertEquals("Ravi", ((EditText) presence.findViewById(R.id.firstName)).getText().toString());
        assertEquals("token-r", ((EditText) presence.findViewById(R.id.lastName)).getText().toString());
        click(presence, R.id.sendButton);
        assertEquals("Total Online Users:", ((EditText) presence.findViewById(R.id.firstName)).getText().toString());
        assertEquals("2", ((EditText) presence.findViewById(R.id.lastName)).getText().toString());
    }
}
