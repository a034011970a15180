/*
 * Shows the screen for a failed upload, optionally with the server's error text.
 * newInstanceWithError stores that text in the arguments; onCreateView reads it back, and
 * showErrorDescription puts it into the layout's text view. When the fragment is built by
 * newInstance there are no arguments, so errorDescription stays null and the layout's own text is
 * left unchanged.
 */
package me.jallarix.mapsforminecraftpelite.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.jallarix.lifecycle.DisposableFragment;
import me.jallarix.mapsforminecraftpelite.R;

public class SubmitFailFragment extends DisposableFragment {

    public static final String TAG = SubmitFailFragment.class.getName();

    private Activity activity;

    private View rootView;

    private String errorDescription;

    public static SubmitFailFragment newInstance() {

        return new SubmitFailFragment();

    }

    public static SubmitFailFragment newInstanceWithError(String errorDescription) {

        SubmitFailFragment fragment = new SubmitFailFragment();

        Bundle bundle = new Bundle();

        // The key, space included, must match the one read in onCreateView.
        bundle.putString("error description", errorDescription);

        fragment.setArguments(bundle);

        return fragment;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.submit_fail_fragment, container, false);

        Bundle bundle = getArguments();

        if (bundle != null) {

            errorDescription = bundle.getString("error description");

        }

        showErrorDescription();

        return rootView;

    }

    private void showErrorDescription() {

        // A missing argument or key leaves the layout's default text showing.
        if (errorDescription != null) {

            TextView errorDescriptionTextView = (TextView) rootView.findViewById(R.id.submit_fail_fragment_error_description);

            errorDescriptionTextView.setText(errorDescription);

        }

    }

}
