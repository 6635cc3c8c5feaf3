/*
 * Builds the main screen: a three-page pager whose tab titles come from a fixed array, plus an
 * options menu that starts other screens. On create it reads the user profile and writes a name
 * and Firebase id record under a new unique child of Config.PresenceRef. onDestroy removes that
 * same child, so the record lasts as long as this activity instance. Each menu item maps to one
 * screen, and unknown items fall through to the superclass.
 */
package com.altebex.iitismfyk;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * The main screen: the Hard Sem, Easy Sem and Extras tabs, and a menu to the other screens. While
 * it exists the user is listed under Config.PresenceRef.
 */
public class DashboardTabbed extends AppCompatActivity {
    /**
     * Holds the key that push() made in onCreate, so onDestroy removes exactly that record; a
     * recreated activity writes a new record under a new key.
     */
    DatabaseReference presenceRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_tabbed);

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new Tab1_HardSem();
                    case 1:
                        return new Tab2_EasySem();
                    // Only position 2 reaches this branch, since getCount limits positions to 0
                    // through 2, so the default serves the Extras tab.
                    default:
                        return new Tab3_Extras();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are indexed by the same position as getItem, so their order must match
                // the cases above.
                return new String[]{"Hard Sem", "Easy Sem", "Extras"}[position];
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs are built from the adapter's page titles, so the adapter must be set first.
        tabLayout.setupWithViewPager(viewPager);

        UserProfile profile = new Config().getUserProfile(this);
        presenceRef = FirebaseDatabase.getInstance().getReference().child(Config.PresenceRef).push();
        presenceRef.setValue(new dbListData(profile.name, profile.FirebaseID));
    }

    @Override
    protected void onDestroy() {
        presenceRef.removeValue();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_notifications:
                startActivity(new Intent(this, FirebaseListPopulateForNotifications.class));
                return true;
            case R.id.action_premium:
                startActivity(new Intent(this, PremiumLogin.class));
                return true;
            case R.id.action_seniors:
                startActivity(new Intent(this, SeniorDataManagementActivity.class));
                return true;
            case R.id.action_section:
                startActivity(new Intent(this, Section_Change.class));
                return true;
            case R.id.action_contact:
                startActivity(new Intent(this, ContactDeveloper.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
