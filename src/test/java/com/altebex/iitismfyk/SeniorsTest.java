/*
 * Tests the seniors screen, which keeps its list in a text file in app storage. Records are
 * written with record(), SeniorDataManagementActivity is opened and its background loading
 * drained, and rows are read back through the list adapter. Adding goes through AddSeniorDatabse,
 * whose result is passed back to the list screen by hand. Viewing, sorting and deleting go through
 * dialogs. Row images load through Picasso, so loaded() keeps moving the clock until the view has
 * a drawable.
 */
package com.altebex.iitismfyk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The seniors list kept on the device. */
public class SeniorsTest extends AppTest {
    private static final String FILE = "SeniorDataFile.txt";

    /**
     * One record in the stored layout: labelled lines, each starting with a newline, closed by the
     * [END]:[SeniorData] marker. Several records are joined by plain concatenation.
     */
    private static String record(String name, String place, String branch, String year) {
        return "\nName: " + name + "\nPlace: " + place + "\nBranch: " + branch + "\nMobile: 98765\nRemarks:r-" + name
                + "\nImageReference:#\nYear:" + year + "\n[END]:[SeniorData]";
    }

    /**
     * Builds each row through the adapter and reads its name. The value is trimmed because the
     * screen pads displayed values with a leading space.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.list_name)).getText().toString().trim());
        }
        return out;
    }

    /**
     * Drains background work twice and advances the clock once, so the file has been read and the
     * list filled before any assertion runs.
     */
    private static Activity openList() throws Exception {
        Activity seniors = open(SeniorDataManagementActivity.class);
        finishBackgroundWork();
        finishBackgroundWork();
        wait(1);
        return seniors;
    }

    @Test
    public void firstOpenWritesAndListsTheSample() throws Exception {
        Activity seniors = openList();
        assertFalse(seniors.isFinishing());
        // With no file present, the first opening writes a sample record and lists only that
        // record.
        assertTrue(readAppFile(FILE).contains("Name: Sample Senior\nPlace: Allahabad"));
        ListView list = (ListView) seniors.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Sample Senior"), names(list));
    }

    @Test
    public void addingASeniorWithAnImageListsItWithTheImage() throws Exception {
        writeAppFile(FILE, record("Sample Senior", "Allahabad", "EI", "-Some Year-"));
        Activity seniors = openList();
        click(seniors, R.id.btn_add);
        Intent addIntent = shadowOf(seniors).getNextStartedActivity();
        Activity add = open(AddSeniorDatabse.class, addIntent);

        // The image button needs a name first, and saving needs a name longer than two letters.
        click(add, R.id.bttn_snr_img);
        assertEquals("Atleast add Name !", toast());
        type(add, R.id.snr_name, "Al");
        click(add, R.id.bttn_snr_add);
        assertEquals("Enter a longer Name!", toast());
        assertFalse(add.isFinishing());

        type(add, R.id.snr_name, "Anita Rao");
        type(add, R.id.snr_place, "Ranchi");
        type(add, R.id.snr_branch, "Mining");
        type(add, R.id.snr_mob, "9876543210");
        type(add, R.id.snr_rem, "Ask about internships");
        ((RadioButton) add.findViewById(R.id.snr_yr_4)).setChecked(true);
        grantStorage();
        click(add, R.id.bttn_snr_img);
        Intent chooser = shadowOf(add).getNextStartedActivity();
        // A content URI that no provider serves makes the copy fail with the Unknown Error toast.
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/face.png")));
        assertEquals("Unknown Error !", toast());
        click(add, R.id.bttn_snr_img);
        // A real 20 by 10 PNG is picked and copied next to the data file, named as the senior's
        // name, an underscore and the picked file name.
        pick(add, "face.png", png(20, 10));
        File copied = new File(Config.seniorDataFileLocation, "Anita Rao_face.png");
        assertTrue(copied.exists());
        assertNotNull(((ImageView) add.findViewById(R.id.img_preview)).getDrawable());
        click(add, R.id.bttn_snr_add);
        assertEquals("Save Successful !", toast());
        assertTrue(add.isFinishing());

        // The finished add screen's result code is passed back to the list screen by hand, and the
        // list then reloads the file.
        shadowOf(seniors).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        finishBackgroundWork();
        ListView list = (ListView) seniors.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Sample Senior", "Anita Rao"), names(list));
        View row = list.getAdapter().getView(1, null, list);
        // Place and branch keep the leading space the screen adds to displayed values.
        assertEquals(" Ranchi", ((TextView) row.findViewById(R.id.list_place)).getText().toString());
        assertEquals(" Mining", ((TextView) row.findViewById(R.id.list_branch)).getText().toString());
        // The 20-pixel width shows that the copied image itself reached the row.
        assertEquals(20, loaded((ImageView) row.findViewById(R.id.list_img)).getIntrinsicWidth());

        // Selecting row 1 and then View opens a details dialog with the values, the remarks and
        // the label of the fourth-year button.
        tapRow(list, 1);
        click(seniors, R.id.btn_view);
        List<String> details = dialogTexts();
        assertTrue(details.containsAll(Arrays.asList(" Anita Rao", " Ranchi", " Mining", " 9876543210",
                "Ask about internships", "4th Year")));
        ImageView image = (ImageView) dialog().findViewById(R.id.snr_imgview);
        assertEquals(20, loaded(image).getIntrinsicWidth());
    }

    @Test
    public void sortingOrdersTheRowsDescending() throws Exception {
        writeAppFile(FILE, record("Asha", "Dhanbad", "Mining", "3rd Year") + record("Bina", "Ranchi", "Civil", "2nd Year")
                + record("Chetan", "Patna", "Electrical", "4th Year"));
        Activity seniors = openList();
        ListView list = (ListView) seniors.findViewById(R.id.listView);
        // Each sort choice orders descending. Year gives 4th, 3rd, 2nd; place gives Ranchi, Patna,
        // Dhanbad; branch gives Mining, Electrical, Civil.
        String[][] expected = {{"Chetan", "Asha", "Bina"}, {"Bina", "Chetan", "Asha"}, {"Asha", "Chetan", "Bina"}};
        String[] labels = {"List Sorted By Year", "List Sorted By Place", "List Sorted By Branch"};
        for (int choice = 0; choice < 3; choice++) {
            click(seniors, R.id.btn_filter);
            AlertDialog sortBy = (AlertDialog) dialog();
            // Clicking the sort dialog's item by position picks year, place or branch.
            sortBy.getListView().performItemClick(null, choice, choice);
            idle();
            assertEquals(Arrays.asList(expected[choice]), names(list));
            assertEquals(labels[choice], ((TextView) seniors.findViewById(R.id.rdmtxt)).getText().toString());
        }
    }

    @Test
    public void removingTheSelectedSeniorRewritesTheFile() throws Exception {
        writeAppFile(FILE, record("Asha", "Dhanbad", "Mining", "3rd Year") + record("Bina", "Ranchi", "Civil", "2nd Year"));
        Activity seniors = openList();
        // With no row selected, remove and view each show a hint dialog instead of acting.
        click(seniors, R.id.btn_remove);
        assertTrue(dialogTexts().contains("Choose to Delete !"));
        click(seniors, R.id.btn_view);
        assertTrue(dialogTexts().contains("Choose to View !"));

        ListView list = (ListView) seniors.findViewById(R.id.listView);
        tapRow(list, 0);
        click(seniors, R.id.btn_remove);
        assertTrue(dialogTexts().contains("You are about to Delete !"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        finishBackgroundWork();
        assertFalse(readAppFile(FILE).contains("Asha"));
        // The rewritten file holds the remaining name with two spaces after the Name: label,
        // unlike the single space in the written record.
        assertTrue(readAppFile(FILE).contains("Name:  Bina"));
        assertEquals(Arrays.asList("Bina"), names(list));
    }

    /** Waits for Picasso to put the image into the view; its batches wait for the clock to move. */
    private static Drawable loaded(ImageView view) throws InterruptedException {
        // Runs up to 200 rounds, each a real 10 ms sleep for Picasso's worker threads plus 100 ms
        // of main-looper time, and fails if the view is still empty after that.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertNotNull(view.getDrawable());
        return view.getDrawable();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank RGB image with the desktop ImageIO encoder, which the JVM test run
        // provides.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
