/*
 * Downloads one file into Config.downloadFileLocation, or hands its URL to a browser instead; the
 * URL and file name come from Config. onCreate hides the progress widgets. The direct-download
 * button checks write permission on API 23 and later, then either starts DownloadFileFromURL or
 * leaves onRequestPermissionsResult to start it. The task copies the stream in 1 KB chunks on a
 * background thread and sends percentages to onProgressUpdate through the shared fields total and
 * lenghtOfFile. onPostExecute then shows the green success state or the red cancelled state, and
 * the cancel button shows the red state directly.
 */
package com.altebex.iitismfyk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends Activity{
    /**
     * Name the file is saved under inside the download directory; it also labels the screen.
     */
    String FileName;
    /**
     * Set only by the background task, so the success toast shows a folder only after a download
     * has begun.
     */
    String FileDownloadDir;
    TextView txtdownloadstarted,txtinfo,fileNameTextView,downloadStatus;
    Button  btnShowProgress, btnOpenLink,btnCancelDownload,btnGoBack;
    ImageView downloadIconHolder;
    ProgressBar progressBar;

    // File url to download
    public static String file_url ;
    /**
     * Byte count written on the background thread and read by onProgressUpdate and onPostExecute.
     */
    long total=0;
    /**
     * Content length reported by the server; it is the divisor for the percentage and the total
     * size shown.
     */
    int lenghtOfFile;
    /**
     * Created once per screen, and an AsyncTask can be executed only once, which is why
     * onPreExecute hides every button that calls execute.
     */
    DownloadFileFromURL downloadFileFromURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_file_activity);

        // The list screen stores these two Config values just before it starts this activity.
        file_url = Config.downloadFileUrl;
        FileName = Config.downloadFileName;

        downloadIconHolder = (ImageView) findViewById(R.id.imageViewDownload);
        btnShowProgress = (Button) findViewById(R.id.btnProgressBar);
        btnOpenLink = (Button) findViewById(R.id.btnOpenlink);
        btnCancelDownload = (Button) findViewById(R.id.CancelDownload);
        btnGoBack = (Button) findViewById(R.id.btnDownloadPageGoBack);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        downloadStatus = (TextView) findViewById(R.id.progresstxt);
        txtdownloadstarted = (TextView) findViewById(R.id.txtDownloadStarted);
        txtinfo = (TextView) findViewById(R.id.txtViewDownloadInstruction);
        fileNameTextView = (TextView) findViewById(R.id.FileNametxtView);

        txtinfo.setText("Direct Download : Instantly Download Files\n\n" +
                "Download With Browser: Choose a web browser to download the files (For Slow Connections)"+
                "\n\nNote:\nYou may also choose this option if Direct Download does not work.\n\nDirect Download Location:\n"
                + Config.downloadFileLocation);

        fileNameTextView.setText(FileName);
        downloadFileFromURL = new DownloadFileFromURL();
        //Setting Default Values
        progressBar.setVisibility(View.INVISIBLE);
        downloadStatus.setVisibility(View.INVISIBLE);
        txtdownloadstarted.setVisibility(View.INVISIBLE);
        // Cancel stays disabled and hidden until onPreExecute shows it, so it cannot target a task
        // that never started.
        btnCancelDownload.setEnabled(false);
        btnCancelDownload.setVisibility(View.INVISIBLE);
        btnGoBack.setVisibility(View.INVISIBLE);

        // Start direct download, asking for write permission first if needed
        btnShowProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from API 23; older versions grant
                // WRITE_EXTERNAL_STORAGE at install, so the task starts at once.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(DownloadFile.this, Manifest.permission
                            .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 1 is the case onRequestPermissionsResult handles, and the
                        // download starts there once the permission is granted.
                        ActivityCompat.requestPermissions(DownloadFile.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    } else {
                        downloadFileFromURL.execute(file_url);
                    }
                } else {
                    downloadFileFromURL.execute(file_url);
                }
            }
        });
        // Open Link To Download
        btnOpenLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app writes nothing on this path, so no storage permission is requested
                // before opening the chooser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(file_url));
                startActivity(browserIntent.createChooser(browserIntent,"Choose Your Browser..."));
            }
        });
        // Cancel Download
        btnCancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(true) also interrupts the worker thread, and a cancelled AsyncTask gets
                // onCancelled instead of onPostExecute, so the cancelled state is shown here
                // directly.
                downloadFileFromURL.cancel(true);
                Downloadcancelled();
            }
        });
        // Go Back
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFileFromURL.execute(file_url);
                } else {
                    Toast.makeText(this, "Write Permission Denied.\nTry Using Browser or Grant Permission", Toast.LENGTH_LONG).show();
                }
            }
            default:
                break;
        }
    }

    /**
     * Async Background task for downloading Files from internet, providing percentage progress
     * */

    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Before starting the background thread
         * Show the progress bar and cancel button
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(DownloadFile.this, "Starting Download !", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.VISIBLE);
            downloadStatus.setVisibility(View.VISIBLE);
            txtdownloadstarted.setVisibility(View.VISIBLE);
            btnCancelDownload.setEnabled(true);
            btnCancelDownload.setVisibility(View.VISIBLE);
            txtinfo.setVisibility(View.GONE);
            // Runs on the UI thread before doInBackground; hiding the start buttons keeps execute
            // from being called a second time on this task.
            btnOpenLink.setVisibility(View.INVISIBLE);
            btnShowProgress.setVisibility(View.INVISIBLE);
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // Only the first URL passed to execute is used.
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                // This connection only supplies the content length; the data comes from
                // url.openStream, which opens a second connection.
                conection.connect();
                // getting file length
                lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                FileDownloadDir = Config.downloadFileLocation;
                File downoadfiledir = new File(FileDownloadDir);
                // mkdirs creates any missing parent folders and returns false without throwing
                // when they already exist, so its result is ignored.
                downoadfiledir.mkdirs();
                File FileDownloadPath = new File(downoadfiledir,FileName);
                // Canonical paths resolve "..", links and separators inside FileName. If the
                // result is not strictly inside the download directory, nothing is written and the
                // catch below reports the error; for example, "../x.pdf" resolves to the parent
                // folder and is refused.
                if (!FileDownloadPath.getCanonicalPath().startsWith(
                        downoadfiledir.getCanonicalPath() + File.separator)) {
                    input.close();
                    throw new IOException("Invalid file name: " + FileName);
                }
                // Output stream to write file
                OutputStream output = new FileOutputStream(FileDownloadPath);
                System.out.println(">>>>>>>>>>>>>>>>>>PATH : " + FileDownloadPath);

                byte data[] = new byte[1024];
                // read returns up to 1024 bytes per call and -1 at end of stream, and count can be
                // smaller than the buffer, so only count bytes are written.
                while ((count = input.read(data)) != -1) {
                        // Check if user wants to Cancel The Download
                    if (isCancelled())
                        break;
                    // Example: with lenghtOfFile 2,048,000 and total 1,024,000, total*100 is
                    // computed as a long and gives 50 before the cast to int.
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();

                // closing streams
                output.close();
                // These lines also run when the loop breaks on cancel, so a cancelled download
                // leaves the bytes written so far in the file.
                input.close();

            } catch (Exception e) {
                // Any failure lands here, whether it comes from the connection, the name check or
                // the copy.
                Log.e("Error: ", String.valueOf(e));
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DownloadFile.this,"Error Downloading File",Toast.LENGTH_SHORT).show();
                    }
                });
                // The bytes read so far are not a whole file, so this is not shown as a success.
                total = 0;
                // finish closes the screen, yet onPostExecute still runs afterwards and, with
                // total reset, shows the cancelled state.
                finish();
            }

            // The result is unused because onPostExecute decides from total alone.
            return null;
        }

        /**
         * Updating progress bar and Progress Text
         * */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            if(Build.VERSION.SDK_INT >= 24)
                progressBar.setProgress(Integer.parseInt(progress[0]), true);
                else
                progressBar.setProgress(Integer.parseInt(progress[0]));

            // Example: 100 shows Done, 95 shows Almost Done..., 40 shows Downloading... and 0
            // shows Starting Download...; the first three branches exclude each other and the zero
            // check stands apart.
            if (Integer.parseInt(progress[0]) == 100)
                txtdownloadstarted.setText("Done");
            else if(Integer.parseInt(progress[0]) > 90)
                txtdownloadstarted.setText("Almost Done...");
            else if (Integer.parseInt(progress[0]) >0)
                txtdownloadstarted.setText("Downloading...");
            if (Integer.parseInt(progress[0]) == 0)
                txtdownloadstarted.setText("Starting Download...");

            // total is narrowed to int for formatting; 1536 bytes of 3072 shows "1.50 KB / 3.00
            // KB".
            downloadStatus.setText(Integer.parseInt(progress[0]) + "%" +
                    "\n" + ConvertDownloadSize((int) total) + " / " + ConvertDownloadSize(lenghtOfFile));
        }

        /**
         * After completing background task
         * Show success if anything was downloaded, otherwise show cancelled
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Success is judged only by whether any byte arrived. total is reset only on an error,
            // else it counts every byte read since this screen opened.
            if(total>0)
                DownloadSuccessfull();
            else
                Downloadcancelled();

        }

    }
    /**
     * Formats a byte count in the largest unit that keeps it under 1024. Example: 500 gives "500.0
     * bytes" because the float is joined to the text directly, 1536 gives "1.50 KB" and 3,145,728
     * gives "3.00 MB". The starting "0 bytes" is kept only when no branch matches.
     */
    String ConvertDownloadSize (int LOF)
    {
        String downloadSize = "0 bytes";
        float filelength = LOF;

        if (filelength < 1024) {        // File Is Likely To be In Bytes
            downloadSize = filelength + " bytes";
        } else if (filelength / 1024 < 1024)//File Is Likely To Be In KB's
        {
            downloadSize = String.format("%.2f", (filelength / 1024)) + " KB";
        } else if ((filelength / (1024 * 1024)) < 1024)//File Is Likely To Be In MB's
        {
            downloadSize = String.format("%.2f", (filelength / (1024 * 1024))) + " MB";
        } else if ((filelength / (1024 * 1024 * 1024)) < 1024)//File Is Likely To Be In GB's
        {
            downloadSize = String.format("%.2f", (filelength / (1024 * 1024 * 1024))) + " GB";
        }
        return downloadSize;
    }
    /**
     * Switches the screen to its red final state and shows the go-back button; the cancel button
     * calls it, and so does onPostExecute when no bytes were counted.
     */
    void Downloadcancelled(){
            btnCancelDownload.setEnabled(false);
            // SRC_IN keeps the drawable's shape and replaces its colors with red.
            progressBar.getProgressDrawable().setColorFilter(
                    Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);
            txtdownloadstarted.setTextColor(Color.RED);
            fileNameTextView.setTextColor(Color.RED);
            downloadIconHolder.setImageResource(R.drawable.downloadcancelled_icon);
            btnCancelDownload.setVisibility(View.GONE);
            btnGoBack.setVisibility(View.VISIBLE);
            downloadStatus.setTextColor(Color.RED);
            Toast.makeText(DownloadFile.this, "Download Cancelled !", Toast.LENGTH_LONG).show();
        }
        /**
         * Green counterpart of Downloadcancelled, which also reports the folder held in
         * FileDownloadDir.
         */
        void DownloadSuccessfull()
        {
            progressBar.getProgressDrawable().setColorFilter(
                    Color.GREEN, android.graphics.PorterDuff.Mode.SRC_IN);
            txtdownloadstarted.setTextColor(Color.GREEN);
            fileNameTextView.setTextColor(Color.GREEN);
            downloadStatus.setTextColor(Color.GREEN);
            downloadIconHolder.setImageResource(R.drawable.downloadsuccessfull_icon);
            btnCancelDownload.setVisibility(View.GONE);
            btnGoBack.setVisibility(View.VISIBLE);
            Toast.makeText(DownloadFile.this, "Download Complete !", Toast.LENGTH_SHORT).show();
            Toast.makeText(DownloadFile.this, "Find File at: "+FileDownloadDir, Toast.LENGTH_LONG).show();

        }
    }
