/*
 * Shows a modal out-of-order dialog over its layout and ends the activity after five seconds or
 * when the user cancels the dialog, whichever comes first. The dialog and the Handler are fields
 * so onDestroy can reach both.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows an out-of-order notice and closes after a few seconds.
 */

public class ExtraSellBuy extends AppCompatActivity {
    Dialog outoforderdialog;
    Handler oooHandler = new Handler();

    @Override
    protected void onDestroy() {
        // Drops the pending five-second runnable so it cannot fire after the activity is gone,
        // then dismisses the dialog so its window is not left attached.
        oooHandler.removeCallbacksAndMessages(null);
        outoforderdialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sellbuy);
        outoforderdialog = new Dialog(this);
        outoforderdialog.setContentView(R.layout.dialog_out_of_order);
        outoforderdialog.setTitle("Sorry! Teomporarily Out.");
        outoforderdialog.show();

        oooHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                outoforderdialog.dismiss();
                ExtraSellBuy.this.finish();
            }
        }, 5000);
        // Back or an outside touch cancels the dialog and finishes early; onDestroy then removes
        // the still pending timer.
        outoforderdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ExtraSellBuy.this.finish();
            }
        });

    }
}
