/*
 * Activity base that collects RxJava subscriptions passed to addSubscription and unsubscribes all
 * of them in onDestroy, before handing teardown to the superclass.
 */
package me.jallarix.lifecycle;

import android.support.v7.app.AppCompatActivity;

import rx.Subscription;

public class DisposableActivity extends AppCompatActivity {

    private rx.subscriptions.CompositeSubscription disposables = new rx.subscriptions.CompositeSubscription();

    public void addSubscription(Subscription sub) {
        disposables.add(sub);
    }

    @Override
    protected void onDestroy() {
        if (disposables.hasSubscriptions()) disposables.unsubscribe();
        super.onDestroy();
    }

}
