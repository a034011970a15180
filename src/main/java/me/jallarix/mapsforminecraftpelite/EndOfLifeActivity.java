/*
 * Shows a fixed screen whose two text views each open a link, read from string resources, in
 * whatever installed app can view it, and shows a long toast when no such app exists.
 */
package me.jallarix.mapsforminecraftpelite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class EndOfLifeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, because the lookups below search it for the two clickable
        // text views.
        setContentView(R.layout.end_of_life_activity);

        findViewById(R.id.end_of_life_activity_text_view_utk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUri(Uri.parse(getString(R.string.end_of_life_activity_utk_link)));
            }
        });

        findViewById(R.id.end_of_life_activity_text_view_mcpedl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUri(Uri.parse(getString(R.string.end_of_life_activity_mcpedl_link)));
            }
        });

    }

    /**
     * The system picks a handler for the URI's scheme; startActivity throws
     * ActivityNotFoundException when none exists, and catching it keeps the screen open.
     */
    private void openUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show();
        }
    }

}
