/*
 * Help screen whose six text views each open a link kept in string resources. Every click builds
 * an ACTION_VIEW intent for the parsed URL and starts it. When no installed app can handle it,
 * startActivity throws ActivityNotFoundException and a long toast asks the user to install a web
 * browser instead. The six listeners differ only in the string resource they read.
 */
package me.jallarix.mapsforminecraftpelite;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.k;

public class HelpActivity extends AppCompatActivity {

    /**
     * Holds the activity for the toasts, since inside the anonymous listeners this refers to the
     * listener, which is not a Context.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        NavigationDrawerHelper navigationHelper = new NavigationDrawerHelper(this);
        navigationHelper.setupToolbar();

        // Each ID must name a TextView in help_activity, or the cast throws ClassCastException; an
        // ID missing from the layout yields null, and the setOnClickListener call below then
        // throws NullPointerException.
        TextView supportTextView = (TextView) findViewById(R.id.help_activity_text_view_support);
        TextView twitterTextView = (TextView) findViewById(R.id.help_activity_text_view_twitter);
        TextView ideasTextView = (TextView) findViewById(R.id.help_activity_text_view_ideas);
        TextView modsTextView = (TextView) findViewById(R.id.textViewHelpMods);
        TextView skinsTextView = (TextView) findViewById(R.id.textViewHelpSkins);
        TextView texturesTextView = (TextView) findViewById(R.id.textViewHelpTextures);

        // The URL string is read at click time, not when the listener is created, so it comes from
        // the resources current at that moment.
        supportTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Uri.parse does not validate the string, so a malformed URL only surfaces
                    // when an app tries to open it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.help_activity_support_url)));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.toast_install_web_browser, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Identical to the support handler apart from the resource it reads, so any change to the
        // error handling must be repeated in all six handlers.
        twitterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.help_activity_twitter_url)));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.toast_install_web_browser, Toast.LENGTH_LONG).show();
                }
            }
        });
        ideasTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.help_activity_ideas_url)));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.toast_install_web_browser, Toast.LENGTH_LONG).show();
                }
            }
        });
        // The last three handlers read help_ URL resources without the help_activity_ prefix used
        // by the first three; each named resource must exist, or R.string has no such field and
        // the build fails.
        modsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.help_mods_url)));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.toast_install_web_browser, Toast.LENGTH_LONG).show();
                }
            }
        });
        skinsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.help_skins_url)));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.toast_install_web_browser, Toast.LENGTH_LONG).show();
                }
            }
        });
        texturesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.help_textures_url)));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.toast_install_web_browser, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        com.b.a.a.a_2.c().a(new k().b(this.getClass().getName()));
    }

}
