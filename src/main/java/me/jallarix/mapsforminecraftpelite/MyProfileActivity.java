/*
 * Shows the user's maps in two tabs built by MapListFragment, where the tab index is passed as the
 * list type. The titles are chosen by position, so the order of tabs, list types and titles must
 * match.
 */
package me.jallarix.mapsforminecraftpelite;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import me.jallarix.lifecycle.DisposableActivity;
import me.jallarix.mapsforminecraftpelite.fragments.MapListFragment;

/**
 * Two tabs: the user's own maps (list type 0) and the liked maps (list type 1).
 */
public class MyProfileActivity extends DisposableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile_activity);

        // Only the toolbar is set up; the drawer helper is not needed later on this screen.
        NavigationDrawerHelper navigationHelper = new NavigationDrawerHelper(this);
        navigationHelper.setupToolbar();

        ViewPager viewPager = (ViewPager) findViewById(R.id.my_profile_activity_view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            // The tab position is the list type.
            @Override
            public Fragment getItem(int position) {
                // Position 0 asks for list type 0 and position 1 for type 1, so adding a tab means
                // adding a list type with the same number.
                return MapListFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                // The count is fixed at two, matching the two titles below.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Any position other than 0 gets the liked-maps title.
                return position == 0
                        ? getString(R.string.my_profile_activity_tab_my_maps)
                        : getString(R.string.my_profile_activity_tab_liked_maps);
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.my_profile_activity_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

}
