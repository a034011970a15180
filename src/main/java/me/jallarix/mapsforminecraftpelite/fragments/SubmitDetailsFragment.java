/*
 * Collects the details of a world submission, checks them and hands them to the upload step. After
 * the view is inflated, storage access is checked. With access held, populateForm scans the worlds
 * folder into a name-to-folder map, fills both spinners and wires the screenshot and next buttons.
 * A picked gallery image comes back through onActivityResult, and its path goes to loadScreenshot,
 * which converts and size-checks the image off the main thread. The next button runs validateForm,
 * which copies accepted input into the form fields; only if every check passes does
 * showSubmitProgress build the progress fragment from those fields and swap it in.
 */
package me.jallarix.mapsforminecraftpelite.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.b.a.a.k;

import rx.Subscription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import me.jallarix.lifecycle.DisposableFragment;
import me.jallarix.mapsforminecraftpelite.R;
import me.jallarix.mapsforminecraftpelite.reporting.ErrorReporter;
import me.jallarix.mapsforminecraftpelite.permission.PermissionCallback;
import me.jallarix.mapsforminecraftpelite.permission.PermissionHelper;
import me.jallarix.util.TextChecks;

public class SubmitDetailsFragment extends DisposableFragment {

    public static final String TAG = SubmitDetailsFragment.class.getName();

    /**
     * Set in onCreateView and used later by the result handlers, validateForm and
     * showSubmitProgress, so it is null until the view has been created.
     */
    private FragmentActivity activity;
    /**
     * Holds the one screenshot job that may be running; loadScreenshot cancels it before starting
     * another, and onDestroy cancels it too.
     */
    private Subscription subscription;

    private ImageView screenshotImageView;
    private Button screenshotButton;

    private View rootView;

    // form variables
    private String udid;
    /**
     * These fields are written only by validateForm as each group of checks passes, and read by
     * showSubmitProgress. A later failed check leaves the values stored by earlier groups in
     * place.
     */
    private String mapName;
    private String description;
    private String category;
    /**
     * creatorLink and youtubeLink are null when their input was left blank.
     */
    private String creatorLink;
    private String youtubeLink;
    /**
     * Set by a successful loadScreenshot and reset to null by a failed one; validateForm refuses
     * to continue while it is null.
     */
    private File screenshotFile;
    private File mapFile;
    /**
     * Keys are the names shown in the map spinner and values are the world folders. Two worlds
     * with the same name collapse into one entry, the folder listed later winning.
     */
    private Map<String, File> mapFiles;

    public static SubmitDetailsFragment newInstance() {
        return new SubmitDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field because populateForm and validateForm find their views through it later,
        // possibly from the permission callback.
        rootView = inflater.inflate(R.layout.submit_details_fragment, container, false);

        activity = getActivity();

        // check storage permissions
        checkStoragePermissions();

        return rootView;

    }

    @Override
    public void onStart() {

        super.onStart();

        com.b.a.a.a_2.c().a(new k().b(getClass().getName()));

    }

    @Override
    public void onDestroy() {

        // Cancels a screenshot job that is still running, so its callbacks don't reach the views
        // of a destroyed fragment.
        if (subscription != null && !subscription.isUnsubscribed()) {

            subscription.unsubscribe();

        }

        super.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the one the screenshot button passes to startActivityForResult. A
        // cancelled pick, missing data or any other request falls through to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {

            // Asks for the file-system path column of the picked image's URI, because
            // loadScreenshot works from a path rather than a content URI.
            Cursor cursor = activity.getContentResolver().query(data.getData(), new String[] {
                android.provider.MediaStore.Images.ImageColumns.DATA
            }, null, null, null);

            if (cursor == null) {

                Toast.makeText(activity, "There was a problem with the image you selected. Please take another screenshot and use that image instead.", Toast.LENGTH_SHORT).show();

            } else {

                // Only the first row is read, as the URI names a single image.
                cursor.moveToFirst();

                String imageFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                // A null path skips loading without a message and leaves any earlier screenshot
                // selected.
                if (imageFilePath != null) {

                    loadScreenshot(imageFilePath);

                }

                cursor.close();

            }

        } else {

            super.onActivityResult(requestCode, resultCode, data);

        }

    }

    /**
     * Runs decoding, the optional PNG conversion and the size check on the io scheduler, then
     * applies the outcome on the main thread. On success it stores the file, relabels the button
     * and shows the image. On any error it clears screenshotFile and shows a toast. Each call
     * cancels the previous run, so only the latest pick can set screenshotFile.
     */
    public void loadScreenshot(final String filePath) {

        // hide any previous screenshot
        com.bumptech.glide.Glide.clear(screenshotImageView);

        // stop any ongoing subscriptions
        if (subscription != null && !subscription.isUnsubscribed()) {

            subscription.unsubscribe();

        }

        subscription = rx.Observable.create(new rx.Observable.OnSubscribe<File>() {

            @Override
            public void call(rx.Subscriber<? super File> subscriber) {

                try {

                    File imageFile = new File(filePath);

                    // Decoded once here, both for the size check and as the source for re-encoding
                    // a non-PNG file.
                    Bitmap imageFileBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

                    // The suffix test is case-sensitive, so shot.jpg and also shot.PNG are
                    // re-encoded to submission_screenshot.png in the same folder, overwriting any
                    // earlier file of that name.
                    if (!imageFile.getAbsolutePath().endsWith(".png")) {

                        imageFile = new File(imageFile.getParentFile(), "submission_screenshot.png");

                        imageFile.createNewFile();

                        FileOutputStream out = new FileOutputStream(imageFile);

                        imageFileBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                        out.close();

                        // Decodes again so the size check below runs on the file that will
                        // actually be uploaded.
                        imageFileBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

                    }

                    // Accepts only landscape or square images at least 100 px on each side:
                    // 1920x1080 and 100x100 pass, while 1080x1920 fails because its width is less
                    // than its height.
                    if (imageFileBitmap.getWidth() < 100 || imageFileBitmap.getHeight() < 100 || imageFileBitmap.getWidth() < imageFileBitmap.getHeight()) {

                        subscriber.onError(new IOException("screenshot dimensions are bad"));

                    } else {

                        subscriber.onNext(imageFile);

                        subscriber.onCompleted();

                    }

                } catch (Throwable error) {

                    // A file that can't be decoded makes decodeFile return null, so the size check
                    // throws and the error ends up here along with any I/O failure.
                    subscriber.onError(error);

                    error.printStackTrace();

                    ErrorReporter.reportError(error);

                }

            }

        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<File>() {

            @Override
            public void call(File file) {

                SubmitDetailsFragment.this.screenshotFile = file;

                SubmitDetailsFragment.this.screenshotButton.setText(R.string.submit_details_fragment_map_change_screenshot);

                // Glide loads the stored file into the preview image view on the main thread.
                com.bumptech.glide.Glide.with(activity).load(screenshotFile).into(screenshotImageView);

            }

        }, new rx.functions.Action1<Throwable>() {

            @Override
            public void call(Throwable error) {

                // Clearing the file here makes validateForm reject the form until a valid
                // screenshot is picked.
                SubmitDetailsFragment.this.screenshotFile = null;

                SubmitDetailsFragment.this.screenshotButton.setText(R.string.submit_details_fragment_map_add_screenshot);

                // hide any previous screenshot
                com.bumptech.glide.Glide.clear(screenshotImageView);

                Toast.makeText(activity, "There was a problem with the image you selected. Please take another screenshot and use that image instead.", Toast.LENGTH_SHORT).show();

            }

        });

    }

    /**
     * When access is already held, populateForm runs at once; otherwise it runs from the grant
     * callback. Either denial path shows a toast, finishes the activity and then also calls
     * onBackPressed.
     */
    private void checkStoragePermissions() {

        // check storage permissions

        if (!PermissionHelper.hasStoragePermission(getActivity())) {

            PermissionHelper.requestStoragePermission(getActivity(), new PermissionCallback() {

                @Override
                public void onPermissionsGranted(String[] requestCodes) {

                    // Checks again rather than trusting the callback, so the form is filled only
                    // if storage access really holds now.
                    if (PermissionHelper.hasStoragePermission(getActivity())) {

                        populateForm();

                    } else {

                        onPermissionDenied();

                        activity.onBackPressed();

                    }

                }

                @Override
                public void onPermissionsDenied(String[] requestCodes) {

                    onPermissionDenied();

                    activity.onBackPressed();

                }

            });

        } else {

            populateForm();

        }

    }

    private void populateForm() {

        Spinner mapSpinner = (Spinner) rootView.findViewById(R.id.submit_details_fragment_spinner_map);

        // Builds the path of the game's worlds folder under the external storage root.
        File minecraftWorldsFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "games" + File.separator + "com.mojang" + File.separator + "minecraftWorlds");

        // minecraftWorlds folder does not exist or we don't have permission to access
        if (!minecraftWorldsFolder.exists() || minecraftWorldsFolder.list() == null || minecraftWorldsFolder.list().length == 0) {

            Toast.makeText(getActivity(), R.string.submit_details_fragment_no_maps, Toast.LENGTH_SHORT).show();

            // Returns early, so neither spinner gets an adapter and neither button is wired.
            getActivity().finish();

            return;

        }

        // maps folder stored here, add the names to the spinner
        mapFiles = new HashMap<>(16);

        for (File file : minecraftWorldsFolder.listFiles()) {

            // Skips plain files and the _LastJoinedServer entry, whose name is compared ignoring
            // case.
            if (file.isDirectory() && !file.getName().equalsIgnoreCase("_LastJoinedServer")) {

                // check the map has the db directory and level.dat file
                File db = new File(file, "db");
                File levelDat = new File(file, "level.dat");

                // Only folders that hold both a db directory and a level.dat file count as worlds.
                if (db.exists() && levelDat.exists()) {

                    // format the world folder names into actual map names

                    File levelname = new File(file, "levelname.txt");

                    try {

                        // The first line of levelname.txt becomes the display name: a folder
                        // abc123 whose file reads My World is listed as My World. An empty file
                        // adds nothing for that folder, and a missing file falls back to the
                        // folder name.
                        Scanner scanner = new Scanner(levelname);

                        if (scanner.hasNextLine()) {

                            String mapName = scanner.nextLine();

                            mapFiles.put(mapName, file);

                        }

                        scanner.close();

                    } catch (FileNotFoundException e) {

                        e.printStackTrace();

                        mapFiles.put(file.getName(), file);

                    }

                }

            }

        }

        // If no world passes the filters, only a toast is shown. Unlike the earlier check, the
        // activity stays open and the rest of the form is still wired, with the map spinner left
        // empty.
        if (mapFiles.size() < 1) {

            Toast.makeText(getActivity(), R.string.submit_details_fragment_no_maps, Toast.LENGTH_SHORT).show();

        } else {

            List<String> mapNames = new ArrayList<>(mapFiles.size());

            mapNames.addAll(mapFiles.keySet());

            // The names appear in HashMap iteration order, not in folder or alphabetical order.
            mapSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mapNames));

            mapSpinner.setSelection(0);

        }

        Spinner categorySpinner = (Spinner) rootView.findViewById(R.id.submit_details_fragment_spinner_map_category);

        // create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.categories_array, android.R.layout.simple_spinner_item);

        // specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // apply the adapter to the spinner
        categorySpinner.setAdapter(adapter);

        // validateForm rejects the entry labelled Select one, whatever its position.
        categorySpinner.setSelection(0);

        screenshotImageView = (ImageView) rootView.findViewById(R.id.submit_activity_image_view_screenshot);

        screenshotButton = (Button) rootView.findViewById(R.id.button_screenshot);

        screenshotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    // Lets the user pick from external images; the result returns to
                    // onActivityResult with request code 1.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    startActivityForResult(intent, 1);

                } catch (ActivityNotFoundException e) {

                    // Raised when no installed app handles the pick action.
                    Toast.makeText(getActivity(), "Install a gallery app to choose screenshots.", Toast.LENGTH_SHORT).show();

                }

            }

        });

        rootView.findViewById(R.id.submit_activity_button_general_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The progress screen opens only after every check in validateForm has passed and
                // stored its value.
                if (validateForm()) {

                    // show the submitProgressFragment
                    showSubmitProgress();

                }

            }

        });

    }

    /**
     * Finishes the activity; its callers also call onBackPressed afterwards.
     */
    private void onPermissionDenied() {

        Toast.makeText(getActivity(), R.string.requires_external_storage_permissions, Toast.LENGTH_LONG).show();

        getActivity().finish();

    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing a long toast that
     * names it and returning false. The groups are name, description, category, the two optional
     * links, screenshot and map.
     */
    private boolean validateForm() {

        EditText mapNameEditText = (EditText) rootView.findViewById(R.id.submit_activity_edit_text_map_name);
        EditText mapDescriptionEditText = (EditText) rootView.findViewById(R.id.submit_activity_edit_text_map_description);
        EditText creatorEditText = (EditText) rootView.findViewById(R.id.submit_activity_edit_text_creator);
        EditText youtubeEditText = (EditText) rootView.findViewById(R.id.submit_activity_edit_text_youtube);

        Spinner mapCategorySpinner = (Spinner) rootView.findViewById(R.id.submit_details_fragment_spinner_map_category);
        Spinner mapNameSpinner = (Spinner) rootView.findViewById(R.id.submit_details_fragment_spinner_map);

        String name = mapNameEditText.getText().toString().trim();
        String descr = mapDescriptionEditText.getText().toString().trim();
        // The whole label is kept for the "Select one" check below. Only its first character is
        // sent, so a label starting with "A" is sent as "A".
        String cat = mapCategorySpinner.getSelectedItem().toString();
        String creatorLink = creatorEditText.getText().toString().trim();
        String youtubeLink = youtubeEditText.getText().toString().trim();

        // The spinner's selected name is looked up in mapFiles; an empty spinner gives a null key,
        // hence a null file, which the last check rejects.
        File mapFile = mapFiles.get(mapNameSpinner.getSelectedItem());

        // Falls back to "0" until a successful upload has stored the identifier returned by the
        // server.
        udid = PreferenceManager.getDefaultSharedPreferences(activity).getString("uniqueDeviceId", "0");

        // map name must be at least 2 words, 8 characters long
        // must only contain English letters (A-Z) and numbers (0-9)

        if (name.isEmpty()) {

            Toast.makeText(activity, "You forgot to provide a map name.", Toast.LENGTH_LONG).show();

            return false;

        } else if (name.length() < 8 || TextChecks.countWords(name) < 2) {

            // Both limits apply: My Map fails at 6 characters whatever its word count.
            Toast.makeText(activity, "Your map name is too short.", Toast.LENGTH_LONG).show();

            return false;

        } else if (TextChecks.containsProfanity(name)) {

            Toast.makeText(activity, "Your map name contains inappropriate language, remove it.", Toast.LENGTH_LONG).show();

            return false;

        } else if (!TextChecks.isAllowedText(name, new char[] {' '})) {

            // A space is passed as the one extra character allowed on top of the basic check.
            Toast.makeText(activity, "Your map name must only contain English letters (A-Z) and numbers (0-9).", Toast.LENGTH_LONG).show();

            return false;

        } else if (TextChecks.containsPraiseWord(name)) {

            Toast.makeText(activity, "Your map name is too generic. Use an accurate but unique name for your map.", Toast.LENGTH_LONG).show();

            return false;

        }

        // Stored before the description is checked, so it survives a later failure.
        this.mapName = name;

        // map description must be at least 8 words long and made of actual words

        if (descr.isEmpty()) {

            Toast.makeText(activity, "You forgot to provide a map description.", Toast.LENGTH_LONG).show();

            return false;

        } else if (TextChecks.containsProfanity(descr)) {

            Toast.makeText(activity, "Your map description contains inappropriate language, remove it.", Toast.LENGTH_LONG).show();

            return false;

        } else if (TextChecks.countWords(descr) < 8) {

            Toast.makeText(activity, "Your map description is too short. Tell us more about what your map includes.", Toast.LENGTH_LONG).show();

            return false;

        } else if (TextChecks.countVowelFreeWords(descr) > 2) {

            // Up to two words counted by countVowelFreeWords are tolerated; a third one fails the
            // form.
            Toast.makeText(activity, "It looks like your map description doesn't make sense. Make sure you use actual words to describe your map. You might get banned if you don't.", Toast.LENGTH_LONG).show();

            return false;

        }

        this.description = descr;

        if (cat == null || cat.equals("Select one")) {

            Toast.makeText(activity, "You forgot to select the category for your map.", Toast.LENGTH_LONG).show();

            return false;

        }

        this.category = cat.substring(0, 1);

        // optional

        if (!creatorLink.isEmpty()) {

            // matches must cover the whole string, so the leading and trailing wildcards let
            // youtube.com, twitter.com or plus.google.com appear anywhere in the link, in any
            // case.
            if (!creatorLink.matches("(?i).*((youtube.com)|(twitter.com)|(plus.google.com)).*")) {

                Toast.makeText(activity, "Your creator link can only be a link to a Google+, Twitter or YouTube account.", Toast.LENGTH_LONG).show();

                return false;

            } else {

                this.creatorLink = creatorLink;

            }

        } else {

            // A blank field resets the stored value, so an earlier accepted link isn't sent.
            this.creatorLink = null;

        }

        if (!youtubeLink.isEmpty()) {

            // Only links containing youtube.com/watch?v= pass, in any case; shortened youtu.be
            // links fail.
            if (!youtubeLink.matches("(?i).*youtube\\.com/watch\\?v=.*")) {

                Toast.makeText(activity, "Your YouTube link doesn't look valid. Make sure it is something youtube.com/?v=ABCDE-123.", Toast.LENGTH_LONG).show();

                return false;

            } else {

                this.youtubeLink = youtubeLink;

            }

        } else {

            this.youtubeLink = null;

        }

        if (screenshotFile == null) {

            Toast.makeText(activity, "You forgot to select a screenshot for your map.", Toast.LENGTH_LONG).show();

            return false;

        }

        // Null when the map spinner is empty, as noted where the file is looked up.
        if (mapFile == null) {

            Toast.makeText(activity, "You forgot to select the map you want to submit.", Toast.LENGTH_LONG).show();

            return false;

        }

        this.mapFile = mapFile;

        return true;

    }

    /**
     * Replaces this fragment in the activity's submit container. commitAllowingStateLoss lets the
     * commit go through even after the activity has saved its state, at the risk of the change
     * being lost if that state is restored.
     */
    private void showSubmitProgress() {

        FragmentManager fm = activity.getSupportFragmentManager();

        SubmitProgressFragment fragment = SubmitProgressFragment.newInstance(mapName, description, category, creatorLink, youtubeLink, udid, screenshotFile, mapFile);

        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        fragmentTransaction.replace(R.id.submit_activity_frame_layout_submit_fragment, fragment, SubmitProgressFragment.TAG);

        fragmentTransaction.commitAllowingStateLoss();

    }

}
