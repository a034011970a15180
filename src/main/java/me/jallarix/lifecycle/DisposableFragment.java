package me.jallarix.lifecycle;

import android.support.v4.app.Fragment;

import e.f_2;

/**
 * Collects subscriptions added during the fragment's life and handles them together in onDestroy,
 * before the superclass runs.
 */
public class DisposableFragment extends Fragment {

    private e.h.b_2 disposables = new e.h.b_2();

    public void addSubscription(f_2 sub) {
        disposables.a(sub);
    }

    @Override
    public void onDestroy() {
        if (disposables.a()) disposables.b();
        super.onDestroy();
    }

}
