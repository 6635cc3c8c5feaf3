/*
 * Shows one notification using the title, message, image URL and link held in static fields of
 * NotificationBuildingService, so those fields must be filled before this activity starts. If
 * inNotificationWindow is "FALSE", the activity finishes at once. Otherwise it fills the layout
 * and loads the image with Picasso. The main button then either opens the link through a browser
 * chooser or returns to SplashScreenManager. The download button passes the image URL and a
 * generated file name to DownloadFile through static Config fields.
 */
package com.altebex.iitismfyk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.Calendar;

public class NotificationWindow extends AppCompatActivity {

    Button downloadImgBttn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_onlyimg);

        downloadImgBttn = (Button) findViewById(R.id.download_not_img_bttn);
        // With the constant first, a null flag does not throw and falls into the display branch.
        // finish() does not return, so the download listener further down is still attached in
        // this case.
        if ("FALSE".equals(NotificationBuildingService.inNotificationWindow)) {// not opened from a notification
            finish();
        }
        else {
            ImageView lay_img = (ImageView) findViewById(R.id.not_img);
            TextView lay_txt = (TextView) findViewById(R.id.not_body);
            TextView lay_title = (TextView) findViewById(R.id.not_title);

            lay_title.setText(NotificationBuildingService.title);
            lay_txt.setText(NotificationBuildingService.message);
            // TextUtils.isEmpty treats null and "" alike. With a URL, the placeholder shows while
            // the image loads and the error drawable shows if the load fails. Without one, the
            // bundled image is used and the download button is hidden.
            if (!TextUtils.isEmpty(NotificationBuildingService.imageurl)) {
                Picasso.with(this).load(NotificationBuildingService.imageurl).error(R.drawable.not_img_errordownloading).placeholder(R.drawable.loadingimg).into(lay_img);
                downloadImgBttn.setVisibility(View.VISIBLE);
            } else {
                Picasso.with(this).load(R.drawable.not_img).into(lay_img);
                downloadImgBttn.setVisibility(View.GONE);
            }
            // When a link is present, the main button is relabelled and a toast tells the user. A
            // click wraps the ACTION_VIEW intent in a chooser, so the user picks which app opens
            // it.
            if (!TextUtils.isEmpty(NotificationBuildingService.urls)) {
                Button b = (Button) findViewById(R.id.not_bttn);
                Toast.makeText(this, "This Notification Contains a Link !", Toast.LENGTH_LONG).show();
                b.setText("Go to Link");
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL is read from the static field at click time, not when the
                        // listener was created.
                        String url = NotificationBuildingService.urls;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(Intent.createChooser(browserIntent, "Choose Your Browser..."));
                    }
                });
            } else {
                // With no link, the button keeps its layout text. A click closes this window and
                // starts SplashScreenManager.
                Button b = (Button) findViewById(R.id.not_bttn);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        startActivity(new Intent(NotificationWindow.this, SplashScreenManager.class));
                    }
                });
            }
        }


        downloadImgBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is checked again at click time because the static field may have changed
                // since onCreate. An empty value just hides the button.
                if (!NotificationBuildingService.imageurl.isEmpty()) {
                    // The name embeds Date.toString(), whose time part holds colons. The replace
                    // turns "10:15:30" into "10_15_30" so the name can be used as a file name.
                    // Spaces stay as they are.
                    String name = "NotificationImage_"+Calendar.getInstance().getTime()+".jpg";
                    name = name.replace(":","_");
                    // DownloadFile takes its inputs from these static Config fields, so both must
                    // be set before it is started.
                    Config.downloadFileName = name;
                    Config.downloadFileUrl = NotificationBuildingService.imageurl;
                    startActivity(new Intent(NotificationWindow.this,DownloadFile.class));

                } else {
                    downloadImgBttn.setVisibility(View.GONE);
                }
            }
        });
    }
}
