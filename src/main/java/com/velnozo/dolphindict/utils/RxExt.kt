package com.velnozo.dolphindict.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/** Runs the stream on the io scheduler and delivers on the main thread. */
fun <T> Observable<T>.asynchronous(onNext: Consumer<in T>, onError: Consumer<in Throwable>,
                                   onComplete: Action = Action {}): Disposable {
    // Upstream work runs on io. observeOn moves all three callbacks to the main thread, where they
    // may touch views.
    return subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(onNext, onError, onComplete)
}

/** Of a cache-then-network stream, keeps only the last (network) emission. */
fun <T> Observable<T>.fromNetwork(): Observable<T> = takeLast(1)
