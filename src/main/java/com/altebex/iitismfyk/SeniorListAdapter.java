/*
 * Binds SnrProfile entries to list rows showing name, place, branch and a thumbnail. It holds the
 * caller's list by reference, so changes to that list appear after notifyDataSetChanged.
 * Thumbnails load through Picasso from a file in the Config directory named by the profile's
 * imgref, or from a placeholder drawable when that file is absent.
 */
package com.altebex.iitismfyk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class SeniorListAdapter extends BaseAdapter {
    private List<SnrProfile> snrList;
    private Context context;
    private LayoutInflater inflater;

    public SeniorListAdapter(Context context, List<SnrProfile> snrdatalist) {
        this.context = context;
        this.snrList = snrdatalist;
    }

    @Override
    public int getCount() {

        return this.snrList.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the profile's toString, and SnrProfile does not override it.
        return this.snrList.get(position).toString();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retview = convertView;

        // A recycled row is reused as it is. Only a new row is inflated, with no parent.
        if (convertView == null) {
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            retview = this.inflater.inflate(R.layout.listitem_senior, null );

        }

        TextView txt_name = (TextView) retview.findViewById(R.id.list_name);
        txt_name.setText(this.snrList.get(position).name);

        TextView txt_place = (TextView) retview.findViewById(R.id.list_place);
        txt_place.setText(this.snrList.get(position).place);

        TextView txt_branch = (TextView) retview.findViewById(R.id.list_branch);
        txt_branch.setText(this.snrList.get(position).branch);



        ImageView img     = (ImageView) retview.findViewById(R.id.list_img);

            File savefiledir = new File(Config.seniorDataFileLocation);
            // Creates the image directory if it is missing, on every row bind.
            savefiledir.mkdirs();
            File destination = new File(savefiledir, this.snrList.get(position).imgref);

            try {
                if (destination.exists()) {
                    // resize with onlyScaleDown shrinks large images to fit 70×70 and leaves
                    // smaller ones at their size. Any exception is ignored and the ImageView keeps
                    // whatever it showed before.
                    Picasso.with(this.context).load(destination).resize(70, 70).onlyScaleDown().centerInside().into(img);
                } else {
                    Picasso.with(this.context).load(R.drawable.placeholder_snr_list_img).resize(70, 70).onlyScaleDown().centerInside().into(img);
                }
            } catch (Exception e) {
            }


        return retview;


    }



}
