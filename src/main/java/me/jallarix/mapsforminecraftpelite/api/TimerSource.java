/*
 * Emits a single 0L once the given number of seconds have passed and delivers it on the Android
 * main thread.
 */
package me.jallarix.mapsforminecraftpelite.api;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class TimerSource {

  public static Observable<Long> timer(int seconds) {
    return Observable.timer(seconds, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

}
