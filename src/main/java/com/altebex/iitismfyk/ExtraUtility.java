/*
 * Shows a fixed list of campus facilities, each with an icon, a name and a text of hours or
 * contact details. The rows come from three parallel arrays and are handed to a
 * DashboardListAdapter in onCreate.
 */
package com.altebex.iitismfyk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

public class ExtraUtility extends AppCompatActivity {

    /**
     * The three arrays are matched by index, so entry i of each describes the same facility; they
     * must keep the same length and order.
     */
    String[] nameoffeature={"Health Centre","Library","Gym","Canteen(Jasper)"};
    int[] iconforfeature={R.drawable.health,R.drawable.library,R.drawable.gym,R.drawable.canteen};
    String[] descoffeature={"Mon-Fri: 10am-1:30pm and 6pm-8:80pm" +"\n" + "Health Centre Ambulance: 0326-2235692"
            ,"Weekdays: 9am-1pm and 1:30pm-10pm" +"\n" +"Weekends: 9am-1pm and 3pm-10pm","Boys: 6am-8am  Girls: 5:30am-6:30am and 6pm-7pm" +"\n" +"(Monday Closed)",
                           "4pm-2am(on next day)"+"\n"+"Bonus: Stationary Shop: 11am-1pm and 3pm-9pm"};

    ListView listView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      setContentView(R.layout.layout_extras_utility);

      listView=(ListView)findViewById(R.id.utility_list);

      DashboardListAdapter gridAdapter=new DashboardListAdapter(ExtraUtility.this,iconforfeature,nameoffeature,descoffeature);
      listView.setAdapter(gridAdapter);
  }
}
