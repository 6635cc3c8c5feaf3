/*
 * Confirms a push notification before it goes out. newInstance packs six strings into one argument
 * array in fixed order. onCreateDialog unpacks them by index, shows them, and maps the sound code
 * to a readable priority label. Proceed passes them to
 * SendingNotifications.sendNotificationToUsers and then closes the host activity. Cancel closes
 * only the dialog.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class DialogConfSendNotification extends DialogFragment {

    public static DialogConfSendNotification newInstance(String Section,
                                                         String Title,
                                                         String Message,
                                                         String Sound,
                                                         String ImageUrl,
                                                         String Link)
    {
        DialogConfSendNotification frag = new DialogConfSendNotification();
        // The index order is 0 section, 1 title, 2 message, 3 sound, 4 image url, 5 link.
        // onCreateDialog reads the values by these positions.
        String[] data = new String[]{
                Section,
                Title,
                Message,
                Sound,
                ImageUrl,
                Link};

        Bundle args = new Bundle();
        args.putStringArray("Details", data);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The array is stored under "Details" in the arguments bundle.
        final String[] data = getArguments().getStringArray("Details");
        String priority;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_view_notification_details, null);

        final TextView tv_section = (TextView) v.findViewById(R.id.lay_section);
        final TextView tv_title = (TextView) v.findViewById(R.id.lay_title);
        final TextView tv_message = (TextView) v.findViewById(R.id.lay_message);
        final TextView tv_sound = (TextView) v.findViewById(R.id.lay_priority);
        final TextView tv_imgurl = (TextView) v.findViewById(R.id.lay_imgurl);
        final TextView tv_link = (TextView) v.findViewById(R.id.lay_link);

        builder.setTitle("Confirm ?");

        builder.setView(v).setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SendingNotifications sn = new SendingNotifications();
                // The call order differs from the array order: the fourth argument is the literal
                // "TRUE", the image url from index 4 comes fifth, and the sound from index 3 comes
                // sixth.
                sn.sendNotificationToUsers(data[0],
                        data[1],
                        data[2],
                        "TRUE",
                        data[4], //ImageUrl
                        data[3], //Priority
                        data[5] //Link
                );
                // The toast follows the call directly, and nothing here waits for a result from
                // the send.
                Toast.makeText(getActivity(),
                        "Notification Sent Successfully!",
                        Toast.LENGTH_LONG).show();
                getDialog().cancel();
                // After cancelling the dialog, the host activity is closed as well.
                getActivity().finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogConfSendNotification.this.getDialog().cancel();
            }
        });

        // Maps "impsound" to Important, "alertsound" to Alert and "regsound" to Regular. Any other
        // code shows Normal. Because equals is called on data[3], the sound value must not be
        // null.
        if (data[3].equals("impsound")) priority = "Important";
        else if (data[3].equals("alertsound")) priority = "Alert";
        else if (data[3].equals("regsound")) priority = "Regular";
        else priority = "Normal";

        tv_section.setText(data[0]);
        tv_title.setText(data[1]);
        tv_message.setText(data[2]);
        tv_imgurl.setText(data[4]);
        tv_link.setText(data[5]);
        // The priority view shows the label, while the raw sound code is what gets sent.
        tv_sound.setText(priority);

        return builder.create();
    }

}
