/*
 * Shows the main screen, a tab strip over a view pager with one MapCategoryFragment per category
 * read from a string array. Each fragment is told its category through a one-letter "search_type"
 * argument. The toolbar and drawer come from NavigationDrawerHelper, which is kept so the back
 * button can close an open drawer first. The search menu item opens SearchDialog.
 */
package me.jallarix.mapsforminecraftpelite;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import me.jallarix.lifecycle.DisposableActivity;
import me.jallarix.mapsforminecraftpelite.fragments.MapCategoryFragment;
import me.jallarix.mapsforminecraftpelite.search.SearchDialog;

/**
 * The launcher: one tab per map category, the working navigation drawer and the search action.
 */
public class MapsActivity extends DisposableActivity {

    /**
     * Held as a field because onBackPressed needs it after onCreate.
     */
    private NavigationDrawerHelper navigationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_activity);

        navigationHelper = new NavigationDrawerHelper(this);
        navigationHelper.setupToolbar();

        // Entry 0 is "Select one", so tab i shows category i + 1. Each category is asked for by
        // its first letter.
        final String[] categories = getResources().getStringArray(R.array.categories_array);

        ViewPager viewPager = (ViewPager) findViewById(R.id.maps_activity_view_pager);
        // The pager adapter calls getItem only for positions whose fragment is not already in the
        // fragment manager, so arguments set here survive recreation.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                MapCategoryFragment mapCategoryFragment = new MapCategoryFragment();
                Bundle args = new Bundle();
                // Skips the placeholder and keeps only the first character, so a category entry
                // beginning with "A" makes the fragment ask for "A".
                args.putString("search_type", categories[position + 1].substring(0, 1));
                mapCategoryFragment.setArguments(args);
                return mapCategoryFragment;
            }

            @Override
            public int getCount() {
                // The placeholder is not a tab, so an array with eight entries gives seven tabs.
                return categories.length - 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return categories[position + 1];
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.maps_activity_tab_layout);
        // The tab strip takes its titles from getPageTitle and follows the pager's position both
        // ways.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.maps_activity_menu, menu);
        // Returning true is what makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.maps_activity_action_search) {
            new SearchDialog(this).showSearchDialog();
            return true;
        }
        // All other items, including the home button, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * An open drawer is closed first; only then does back leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (navigationHelper.isDrawerOpen()) {
            navigationHelper.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

}
