/*
 * A dialog fragment that shows one senior's profile. newInstance flattens a SnrProfile into a
 * seven-string array stored in the arguments, and onCreateDialog rebuilds the profile from it by
 * position. It then fills the text views and loads the photo from the local senior data directory,
 * or a placeholder if the file is absent. onCreateDialog expects the "Details" argument that only
 * newInstance sets.
 */
package com.altebex.iitismfyk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;

public class ViewSeniorDetails  extends DialogFragment {

    public static ViewSeniorDetails newInstance(SnrProfile s){
        ViewSeniorDetails frag= new ViewSeniorDetails();
        // The position of each field in this array is a contract with onCreateDialog, which reads
        // the fields back by index. Adding or reordering a field means changing both places.
        String[] arr = new String[]{s.name,s.place,s.branch,s.mobile,s.rem,s.imgref,s.yr};
        Bundle b = new Bundle();
        b.putStringArray("Details",arr);

        frag.setArguments(b);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        /*
        Bundle structure:
        Arr[0] = name;
        Arr[1] = place;
        Arr[2] = branch;
        Arr[3] = mobile;
        Arr[4] = rem;
        Arr[5] = imgref;
        Arr[6] = yr;
         */
        String[] arr = this.getArguments().getStringArray("Details");
        // Passes the seven entries back in exactly the order they were packed in newInstance.
        SnrProfile s = new SnrProfile(arr[0],arr[1],arr[2],arr[3],arr[4],arr[5],arr[6]);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        final View v = inflater.inflate(R.layout.dialog_view_senior_details, null);

        TextView tv_name= (TextView)v.findViewById(R.id.lay_snr_name);
        TextView tv_place= (TextView)v.findViewById(R.id.lay_snr_place);
        TextView tv_branch= (TextView)v.findViewById(R.id.lay_snr_branch);
        TextView tv_mob= (TextView)v.findViewById(R.id.lay_snr_mobile);
        TextView tv_rem= (TextView)v.findViewById(R.id.lay_snr_rem);
        TextView tv_yr= (TextView)v.findViewById(R.id.lay_snr_yr);
        ImageView imageView =(ImageView) v.findViewById(R.id.snr_imgview);

        builder.setView(v).setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {getDialog().cancel();
            }
        });

        File savefiledir = new File(Config.seniorDataFileLocation);
        // mkdirs creates the directory if it is missing, and its return value is not checked. The
        // exists test below still sends the code to the placeholder branch when no image file is
        // there.
        savefiledir.mkdirs();
        File destination = new File(savefiledir, s.imgref);
        try{
            if(destination.exists())
            {
                // Scales the image to fit inside 200 by 200 while keeping its aspect ratio.
                // onlyScaleDown leaves images that are already smaller at their own size.
                Picasso.with(getActivity()).load(destination).resize(200,200).onlyScaleDown().centerInside().into(imageView);
            }
            else//Load Placeholder
            {
                Picasso.with(getActivity()).load(R.drawable.placeholder_snr_list_img).fit().onlyScaleDown().centerInside().into(imageView);
            }

        }
        catch (Exception e){
            // Any exception while setting up the image load only shows a toast. The text fields
            // below are still filled in, so the dialog opens without the photo.
            Toast.makeText(getActivity(),"Error Fetching Image !",Toast.LENGTH_LONG).show();
        }


        tv_name.setText(s.name);
        tv_place.setText(s.place);
        tv_branch.setText(s.branch);
        tv_mob.setText(s.mobile);
        tv_rem.setText(s.rem);
        tv_yr.setText(s.yr);


        return builder.create();
    }
}
