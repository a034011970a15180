/*
 * Settings screen with three toggles backed by the private "localPreferences" store. onCreate
 * loads each saved flag, defaulting to true when it is absent, then attaches one shared listener
 * that rewrites all three flags whenever any toggle changes. The keys in the load step and in
 * saveSettings must stay identical, or a saved value is read back as the default.
 */
package me.jallarix.mapsforminecraftpelite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.b.a.a.k;

public class AppSettingsActivity extends AppCompatActivity {

    private static final String TAG = AppSettingsActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings_activity);

        NavigationDrawerHelper navigationHelper = new NavigationDrawerHelper(this);
        navigationHelper.setupToolbar();

        ToggleButton notifyAfterInstallToggle = (ToggleButton) findViewById(R.id.settings_activity_toggle_button_notifications_after_install);
        ToggleButton notifyUponReviewToggle = (ToggleButton) findViewById(R.id.settings_activity_toggle_button_notifications_on_review);
        ToggleButton sendErrorReportsToggle = (ToggleButton) findViewById(R.id.settings_activity_toggle_button_send_error_reports);

        // One listener serves all three toggles and ignores its arguments, reading every toggle's
        // current state so the three stored flags are always written together.
        CompoundButton.OnCheckedChangeListener onCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSettings(notifyAfterInstallToggle.isChecked(), notifyUponReviewToggle.isChecked(), sendErrorReportsToggle.isChecked());
            }
        };
        
        // Load settings
        SharedPreferences sharedPreferences = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        notifyAfterInstallToggle.setChecked(sharedPreferences.getBoolean("should_notify_after_map_install", true));
        notifyUponReviewToggle.setChecked(sharedPreferences.getBoolean("should_notify_of_map_review", true));
        sendErrorReportsToggle.setChecked(sharedPreferences.getBoolean("should_send_error_reports", true));

        // Save values when they change
        notifyAfterInstallToggle.setOnCheckedChangeListener(onCheckChangedListener);
        notifyUponReviewToggle.setOnCheckedChangeListener(onCheckChangedListener);
        sendErrorReportsToggle.setOnCheckedChangeListener(onCheckChangedListener);

    }

    @Override
    public void onStart() {
        super.onStart();
        com.b.a.a.a_2.c().a(new k().b(this.getClass().getName()));
    }

    /**
     * Save settings locally
     */
    private void saveSettings(boolean shouldNotifyAfterInstall, boolean shouldNotifyAboutMapReview, boolean shouldSendErrorReports) {
        // commit() writes to disk synchronously on the calling thread, here the UI thread, and its
        // success flag is not checked.
        SharedPreferences sharedPrefs = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        sharedPrefs.edit()
                .putBoolean("should_notify_after_map_install", shouldNotifyAfterInstall)
                .putBoolean("should_notify_of_map_review", shouldNotifyAboutMapReview)
                .putBoolean("should_send_error_reports", shouldSendErrorReports)
                .commit();
    }

}
