/*
 * Wires an activity's toolbar and navigation drawer from views in its layout, and routes drawer
 * menu taps to the app's screens. The constructor looks those views up in the activity, so the
 * content view must be set first. setupToolbar then chooses between a drawer toggle for
 * MapsActivity and an up arrow with a locked drawer for every other activity. Only the
 * MapsActivity branch registers this object as the menu listener. The one activity reference
 * drives both the title choice and the checks that skip restarting the screen already shown.
 */
package me.jallarix.mapsforminecraftpelite;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class NavigationDrawerHelper implements NavigationView.OnNavigationItemSelectedListener {

    private Activity activity;
    /**
     * Both views come from findViewById and are null if the layout has no such id. isDrawerOpen
     * and closeDrawer both accept a null drawerLayout.
     */
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;

    public NavigationDrawerHelper(Activity activity) {
        this.activity = activity;
        navigationView = (NavigationView) this.activity.findViewById(R.id.navigation_view);
        drawerLayout = (DrawerLayout) this.activity.findViewById(R.id.drawer_layout);
    }

    /**
     * The host activity must be an instance of AppCompatActivity, or the casts below throw ClassCastException.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(activity.getResources().getColor(R.color.white));
        toolbar.setTitle(getTitleForActivity());

        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        // This action bar is the toolbar just installed, so the home-button settings below apply
        // to it.
        android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

        if (activity instanceof MapsActivity) {
            navigationView.setNavigationItemSelectedListener(this);

            // The toggle follows the drawer opening and closing, and syncState sets its icon to
            // match the current state. The two string ids are the accessibility descriptions for
            // opening and closing.
            android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();

            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            // Tapping the arrow goes to the parent activity declared for this activity, which
            // NavUtils needs in order to find it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavUtils.navigateUpFromSameTask(activity);
                }
            });
            // Locking the drawer closed stops it from being swiped open on screens that have no
            // toggle.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Gives false when the layout has no drawer.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(navigationView);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(navigationView);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawers are closed before a new screen starts, so the drawer is shut when the user comes
        // back.
        drawerLayout.closeDrawers();

        // Each case starts its screen unless the host already is that class, so a screen is not
        // stacked on itself. For example, tapping Maps inside MapsActivity only closes the drawer.
        // The five known ids return true and any other id returns false.
        switch (item.getItemId()) {
            case R.id.nav_maps:
                if (!(activity instanceof MapsActivity)) {
                    Intent mapsIntent = new Intent(activity, MapsActivity.class);
                    activity.startActivity(mapsIntent);
                }
                break;
            case R.id.nav_my_profile:
                if (!(activity instanceof MyProfileActivity)) {
                    Intent myProfileIntent = new Intent(activity, MyProfileActivity.class);
                    activity.startActivity(myProfileIntent);
                }
                break;
            case R.id.nav_submit_a_map:
                if (!(activity instanceof SubmitActivity)) {
                    Intent submitIntent = new Intent(activity, SubmitActivity.class);
                    activity.startActivity(submitIntent);
                }
                break;
            case R.id.nav_settings:
                if (!(activity instanceof AppSettingsActivity)) {
                    Intent settingsIntent = new Intent(activity, AppSettingsActivity.class);
                    activity.startActivity(settingsIntent);
                }
                break;
            case R.id.nav_help:
                if (!(activity instanceof HelpActivity)) {
                    Intent helpIntent = new Intent(activity, HelpActivity.class);
                    activity.startActivity(helpIntent);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Overrides the title that setupToolbar chose, by looking the toolbar up again.
     */
    public void setTitle(String title) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }

    /**
     * The first matching instanceof test wins. An activity that is not listed keeps the generic
     * nav_title string.
     */
    private String getTitleForActivity() {
        String title = activity.getString(R.string.nav_title);
        if (activity instanceof MapsActivity) {
            title = activity.getString(R.string.nav_maps);
        } else if (activity instanceof MapActivity) {
            title = activity.getString(R.string.nav_map);
        } else if (activity instanceof SearchActivity) {
            title = activity.getString(R.string.nav_search);
        } else if (activity instanceof AppSettingsActivity) {
            title = activity.getString(R.string.nav_settings);
        } else if (activity instanceof MyProfileActivity) {
            title = activity.getString(R.string.nav_my_profile);
        } else if (activity instanceof SubmitActivity) {
            title = activity.getString(R.string.nav_submit_a_map);
        } else if (activity instanceof HelpActivity) {
            title = activity.getString(R.string.nav_help);
        }
        return title;
    }
}
