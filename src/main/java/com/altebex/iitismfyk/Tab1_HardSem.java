/*
 * Shows eight study-material categories in a list built by DashboardListAdapter from three
 * parallel arrays. A tap maps the row position to a string resource and stores it in the static
 * dbCategory and in Config.downloadDatabaseCategory. It also sets Config.chk_tab to 1 and
 * Config.sem to "HardSem", then starts FirebaseListPopulate. These values travel only through
 * static fields, since the Intent carries no extras.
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

public class Tab1_HardSem extends Fragment{

    /**
     * Static, so the last chosen category outlives this fragment and can be read by other classes.
     */
    public static String dbCategory="";

    /**
     * Entry i of each of the three arrays describes row i. They must stay the same length and in
     * the same order as the switch cases 0 to 7 below.
     */
    int[] iconforfeature =new int[] {R.drawable.books,R.drawable.notes,R.drawable.solutions ,R.drawable.practicals,R.drawable.tutorials,R.drawable.exam,R.drawable.assignsupp,R.drawable.otherstuff};
    String[] nameoffeature =new String[]{"Books","Notes","Solutions","Practicals","Tutorials","Papers and Tests","Assignment Support","Other Usefull Stuff"};
    String[] descoffeature =new String[]{"So many Books,\n so little time.","Being Lazy has its advantages !\nlet the topper do the work.","You never knew finding\nSolutions was so easy.","Why write, what is already written ?\nWell, no Newton can answer that one !","Profs. are Gods !\nonly they can find the toughest of all questions.","There is no better dare\nthan giving exams.","Let me guess...\nTomorrow is the last date for submission...","Other Usefull stuff includes videos and ppt presentations"};
    ListView listView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_hardsem, container, false);


        listView =(ListView) rootView.findViewById(R.id.tab1_list);
        DashboardListAdapter gridAdapter=new DashboardListAdapter(getContext(),iconforfeature,nameoffeature,descoffeature);
        listView.setAdapter(gridAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch(position){

                    case 0:
                        dbCategory = getResources().getString(R.string.hard_books);
                        break;
                    case 1:
                        dbCategory = getResources().getString(R.string.hard_notes);
                        break;
                    case 2:
                        dbCategory = getResources().getString(R.string.hard_solutions);
                        break;
                    case 3:
                        dbCategory = getResources().getString(R.string.hard_practicals);
                        break;
                    case 4:
                        dbCategory = getResources().getString(R.string.hard_tutorials);
                        break;
                    case 5:
                        dbCategory = getResources().getString(R.string.hard_papers);
                        break;
                    case 6:
                        dbCategory = getResources().getString(R.string.hard_assign);
                        break;
                    case 7:
                        dbCategory = getResources().getString(R.string.hard_other);
                        break;
                    // Positions outside 0 to 7 get this fixed string instead of a resource.
                    default:
                        dbCategory = "https://mis.iitism.ac.in";
                        break;

                }
                // Set before startActivity so the values are in place when FirebaseListPopulate
                // starts.
                Config.chk_tab=1;
                Config.sem="HardSem";
                Config.downloadDatabaseCategory=dbCategory;
                Intent hardintent = new Intent(getActivity(), FirebaseListPopulate.class);
                startActivity(hardintent);
            }
        });

        return rootView;
    }
}
