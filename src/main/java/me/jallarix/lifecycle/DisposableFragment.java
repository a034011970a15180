/*
 * Fragment counterpart of the activity base: subscriptions added through addSubscription share one
 * composite, which is unsubscribed in onDestroy before the superclass runs.
 */
package me.jallarix.lifecycle;

import android.support.v4.app.Fragment;

import rx.Subscription;

public class DisposableFragment extends Fragment {

    private rx.subscriptions.CompositeSubscription disposables = new rx.subscriptions.CompositeSubscription();

    public void addSubscription(Subscription sub) {
        disposables.add(sub);
    }

    @Override
    public void onDestroy() {
        if (disposables.hasSubscriptions()) disposables.unsubscribe();
        super.onDestroy();
    }

}
