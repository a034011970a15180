/*
 * Shows an input dialog for search keywords and opens SearchActivity with them when the user
 * confirms.
 */
package me.jallarix.mapsforminecraftpelite.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import me.jallarix.mapsforminecraftpelite.R;
import me.jallarix.mapsforminecraftpelite.SearchActivity;

public class SearchDialog {

  private Context context;

  public SearchDialog(final Context context) {
    this.context = context;
  }

  /**
   * Builds and shows a fresh dialog on each call; the typed text, even when empty, is passed
   * unchanged under the "keywords" extra.
   */
  public void showSearchDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.search_dialog_header);
    final View view = LayoutInflater.from(context).inflate(R.layout.search_dialog, null);
    final EditText keywordsField = (EditText) view.findViewById(R.id.search_dialog_keywords);
    builder.setView(view);

    builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        final Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("keywords", keywordsField.getText().toString());
        context.startActivity(intent);
      }
    });

    // The empty listener lets the cancel button simply close the dialog without starting a search.
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    builder.show();
  }

}
