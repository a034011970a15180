package me.jallarix.lifecycle;

import android.support.v7.a.f;

import e.f_2;

/**
 * Collects subscriptions added during its life and handles them together in onDestroy, before the
 * superclass runs.
 */
public class DisposableActivity extends f {

    private e.h.b_2 disposables = new e.h.b_2();

    public void addSubscription(f_2 sub) {
        disposables.a(sub);
    }

    @Override
    protected void onDestroy() {
        if (disposables.a()) disposables.b();
        super.onDestroy();
    }

}
