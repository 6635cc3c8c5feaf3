/*
 * Lists nine extra features and opens a separate activity for each one. Three parallel arrays
 * supply each row's icon, title and description through DashboardListAdapter. A click maps the row
 * position straight to an Intent for that feature's activity class. Unlike the study tab, the tap
 * writes no shared Config state, so the launched screen gets nothing beyond the Intent itself.
 */
package com.altebex.iitismfyk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class Tab3_Extras extends Fragment {

    ListView listView;

    /**
     * Nine parallel entries. Index i of the name, icon and description arrays describes row i, and
     * this order must match cases 0 to 8 in the click switch below. Reordering one array without
     * the others would show mismatched rows or open the wrong screen.
     */
    String nameoffeature[] = {"Want to Contribute ?", "Book Sell/Buy Request", "Campus Map", "Utility", "Send Bug Report/Suggestion", "Visit MIS", "Staff Contact List", "Request Document", "Credits"};
    int iconforfeature[] = {R.drawable.contribute, R.drawable.buy_sell, R.drawable.map, R.drawable.utility, R.drawable.bug, R.drawable.mis, R.drawable.contacts, R.drawable.otherapps, R.drawable.credits};
    String descoffeature[] = {	"Send Us Study Material,notes,pic of your copies...anything!\nand we will credit you!",
            "Put up request to sell/buy a second-hand book,\n we will tell you which door to knock !",
            "Getting lost is Ok\nyou are way better in giving directions !",
            "Don't remember the timings?\nno worries !",
            "We all learn from our mistakes.\nHelp us not do it again",
            "Connect to the Hostel Wifi to visit MIS\n MIS is a local server your mobile operator cannot access it.",
            "Stay in touch with all the loving Profs.\nOnly messages, no calls! Timings 9am to 5 pm\nFULL NAMES Provided!",
            "Ask what you need.\nWe are always there for you all...",
            "Meet the one who gave you this ease...\nIt's not easy!"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tab_extras, container, false);

        listView = (ListView)rootView.findViewById(R.id.tab3_list);
        // The adapter gets the three arrays in icon, name, description order. This is the same
        // constructor and argument order used by the study-material tab.
        DashboardListAdapter gridAdapter = new DashboardListAdapter(getContext(),iconforfeature,nameoffeature,descoffeature);
        listView.setAdapter(gridAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Each case has its own braces, which gives every local Intent variable i its own
                // scope. Declaring i twice in one switch block without them would not compile. For
                // example, pos 4 opens ExtraBug and pos 8 opens ExtraCredits.
                switch (pos)
                {
                    case 0: //Want to Contribute?
                    {
                        Intent i=new Intent(getActivity(),ExtraContribute.class);
                        startActivity(i);
                        break;
                    }
                    case 1: //Sell Buy Request
                    {
                        Intent i=new Intent(getActivity(),ExtraSellBuy.class);
                        startActivity(i);
                        break;
                    }
                    case 2: //Campus Map
                    {
                        Intent i=new Intent(getActivity(),ExtraMap.class);
                        startActivity(i);
                        break;
                    }
                    case 3: //Utility
                    {
                        Intent i=new Intent(getActivity(),ExtraUtility.class);
                        startActivity(i);
                        break;
                    }
                    case 4: //Send Bug Report
                    {
                        Intent i=new Intent(getActivity(),ExtraBug.class);
                        startActivity(i);
                        break;
                    }
                    case 5: //Visit MIS
                    {
                        Intent i=new Intent(getActivity(),ExtraMIS.class);
                        startActivity(i);
                        break;
                    }
                    case 6: //Staff Contact List
                    {
                        Intent i=new Intent(getActivity(),ExtraContacts.class);
                        startActivity(i);
                        break;
                    }
                    case 7: //Request Document
                    {
                        Intent i=new Intent(getActivity(),ExtraRequestDoc.class);
                        startActivity(i);
                        break;
                    }
                    case 8: //Credits
                    {
                        Intent i=new Intent(getActivity(),ExtraCredits.class);
                        startActivity(i);
                        break;
                    }
                    // Positions outside 0 to 8 are ignored and start no activity. This can only
                    // happen if the arrays grow beyond the cases handled here.
                    default:
                        break;
                }
            }
        });
        return rootView;
    }
}
