/*
 * Holds app-wide static values and mutable state that screens share: mail settings, storage paths,
 * database path names, the admin and premium flags, chk_ status counters, and the user's profile
 * fields. fetchUserProfile fills the profile fields from a private text file of "Label: value"
 * lines. getUserProfile and getUserSection call it first and then read the refreshed static
 * fields, so they need an instance but keep no instance state.
 */
package com.altebex.iitismfyk;

import android.content.Context;
import android.os.Environment;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class Config {
    public static final String EMAIL = "sender@mail.example";
    public static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    public static final String TOEMAIL = "contact@mail.example";
    public
    static String downloadFileLocation = Environment.getExternalStorageDirectory().getPath() + "/Files(FYK)/DownloadedFiles(FYK)/";
    public static String seniorDataFileLocation = Environment.getExternalStorageDirectory().getPath() + "/Files(FYK)/SeniorData_Images/";
    /**
     * ContactDeveloper treats the value 1 as a successful send when its 15 second check runs.
     */
    public static int chk_emailsent = 0;
    public static int chk_introComplete = 0;
    public static int chk_LoginDataSaveSuccessfull = 0;
    public static int chk_PremiumUserDataSaveSuccessfull = 0;
    public static String sec = "Not Specified";
    public static int chk_tab = 0;
    public static int chk_not_opened = 0;
    public static int chk_not = 0;

    public static String downloadFileName = "ErrorDB.jpg";
    public static String downloadFileUrl = "https://i.pinimg.com/736x/40/78/a2/4078a2c375a5f7ff1eb4f40f14aaaeeb--bullmastiff-magazines.jpg";
    public static String downloadDatabaseCategory = "Books";
    public static String downloadDatabaseSubCategory = "Electrical";
    public static String sem = "HardSem";


    public static String premiumSecret = "AdminSecretWord";
    public static String secretWord = "PASSWORD_PLACEHOLDER";
    public static String premiumCredentialsRef = "Premium Credentials";
    public static boolean isPremiumUser = false;
    /**
     * CheckPresence reads this to decide whether to show its admin layout.
     */
    public static boolean isAdmin = false;

    public static String NotificationRef = "NotificationRequests";
    /**
     * Child path under the database root where CheckPresence attaches its listener.
     */
    public static String PresenceRef = "Online Users";
    public static String StaffRef = "Staff Contacts";

    public static String Name = "";
    public static String AdmNo = "";
    public static String Section = "";

    public static String Mobile = "";
    public static String Mail = "";
    /**
     * Read once when the class loads and never refreshed here, so it keeps whatever token existed
     * at that moment.
     */
    public static String FirebaseId = FirebaseInstanceId.getInstance().getToken();

    public static String subsforAll = "All";
    public static String subsforNoti = "All";

    public static int qtyforNoti = 10 ;

    /**
     * Reads the app-private file named by source line by line and overwrites the matching static
     * field for each labelled line. Lines without a known label are ignored. A missing file or a
     * read error is swallowed, so the fields keep their previous values.
     */
    public void fetchUserProfile(Context cxt,String source) {
        FileInputStream fis;
        try {
            fis = cxt.openFileInput(source);
            InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // The value is cut at the label's length from the start of the line, so the label
                // must open the line. For example, "Section: B2" gives "B2". The first matching
                // label in this chain wins.
                if (line.contains("Name: ")) {
                    Name = line.substring("Name: ".length());
                } else if (line.contains("Admission No: ")) {
                    AdmNo = line.substring("Admission No: ".length());
                } else if (line.contains("E-Mail: ")) {
                    Mail = line.substring("E-Mail: ".length());
                } else if (line.contains("Mobile: ")) {
                    Mobile = line.substring("Mobile: ".length());
                } else if (line.contains("Section: ")) {
                    Section = line.substring("Section: ".length());
                }
            }
        } catch (FileNotFoundException | UnsupportedEncodingException fnf) {

        } catch (IOException e) {
        }

    }

    UserProfile getUserProfile(Context context) {

        fetchUserProfile(context, "UserData.txt");

        // The argument order is token, mail, mobile, admission number, name.
        UserProfile profile = new UserProfile(
                Config.FirebaseId,
                Config.Mail,
                Config.Mobile,
                Config.AdmNo,
                Config.Name);

        return profile;
    }

    /**
     * Re-reads the whole file on each call, so every profile field is refreshed, not only Section.
     */
    String getUserSection(Context context) {
        fetchUserProfile(context, "UserData.txt");
        return Section;
    }


}
