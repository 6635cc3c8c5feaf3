/*
 * Shows eight study-material categories in a list and, when one is tapped, writes the chosen
 * category into static fields on Config before opening FirebaseListPopulate. The three parallel
 * arrays go to DashboardListAdapter, so the row at position i shows entry i of each array. The
 * click switch then maps that same position to a string resource. Config.chk_tab, Config.sem and
 * Config.downloadDatabaseCategory are all assigned before startActivity is called.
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

public class Tab2_EasySem extends Fragment {

    ListView listView;
    /**
     * The three arrays run in parallel: index i of names, icons and descriptions describes row i.
     * Each holds eight entries (the trailing comma adds none), and their order must match cases 0
     * to 7 of the click switch.
     */
    String nameoffeature[] = {"Books", "Notes", "Solutions", "Practicals", "Tutorials", "Papers and Tests", "Assignment Support", "Other Usefull Stuff",};
    int iconforfeature[] = {R.drawable.books, R.drawable.notes, R.drawable.solutions, R.drawable.practicals, R.drawable.tutorials, R.drawable.exam, R.drawable.assignsupp, R.drawable.otherstuff,};
    String descoffeature[] = {	"There is no friend as\nas loyal as a book.",
            "It's not your fault...\nif you lend your pen to someone special.",
            "Every problem has a solution...\nThis may not be true.",
            "Do whatever you can...\nMarks will be deducted.",
            "You are going to do that now ?!\nc'mon ! friends are waiting for you...",
            "Even Gods were scared to Examine us...\nWhy not you profs ?!",
            "Yes! I support you.\nA month was such a little time !",
            "Other Usefull stuff includes videos and ppt presentations"};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tab_easysem, container, false);

        listView = (ListView)rootView.findViewById(R.id.tab2_list);
        DashboardListAdapter gridAdapter = new DashboardListAdapter(getContext(),iconforfeature,nameoffeature,descoffeature);
        listView.setAdapter(gridAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                Config.chk_tab=2;
                // The tapped position selects a category string resource. For example, tapping the
                // third row gives pos 2, which picks R.string.easy_solutions. The default empty
                // string is reached only if the list has more than eight rows.
                switch (pos) {
                    case 0:
                        dbCategory = getResources().getString(R.string.easy_books);
                        break;
                    case 1:
                        dbCategory = getResources().getString(R.string.easy_notes);
                        break;
                    case 2:
                        dbCategory = getResources().getString(R.string.easy_solutions);
                        break;
                    case 3:
                        dbCategory = getResources().getString(R.string.easy_practicals);
                        break;
                    case 4:
                        dbCategory = getResources().getString(R.string.easy_tutorials);
                        break;
                    case 5:
                        dbCategory = getResources().getString(R.string.easy_papers);
                        break;
                    case 6:
                        dbCategory = getResources().getString(R.string.easy_assign);
                        break;
                    case 7:
                        dbCategory = getResources().getString(R.string.easy_other);
                        break;
                    default:
                        dbCategory = "";
                        break;
                }
                // The semester tag and the category are written together and before startActivity,
                // so both are already set when the activity is launched.
                Config.sem = "EasySem";
                Config.downloadDatabaseCategory = dbCategory;
                startActivity(new Intent(getActivity(),FirebaseListPopulate.class));
            }
        });
        return rootView;
    }
    /**
     * A static field, so it is shared by every instance of this fragment and keeps the last
     * category picked. It is declared below the listener, which Java allows for fields.
     */
    public static String dbCategory = "";

}
