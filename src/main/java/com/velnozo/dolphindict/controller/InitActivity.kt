/*
 * Startup screen that shows loading while the dictionary words are initialised and their settings
 * loaded off the main thread. On success it replaces itself with MainActivity in a fresh task. On
 * failure it reports the throwable and shows the error state. Back is ignored meanwhile, and the
 * subscription is disposed on destroy.
 */
package com.velnozo.dolphindict.controller

import android.content.Intent
import android.os.Bundle
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.utils.T
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class InitActivity : BaseActivity() {
    private var disposable: Disposable? = null

    /**
     * The empty body keeps the user from leaving during initialisation.
     */
    override fun onBackPressed() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_init)

        showLoading()

        // loadSettings starts only after init emits. subscribeOn(io) moves both off the main
        // thread, and observeOn returns results to the main thread for UI work.
        val observable = DictModule
                .getWords()
                .init()
                .flatMap { DictModule
                        .getWords()
                        .loadSettings() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
        // NEW_TASK plus CLEAR_TASK clears the back stack, so back from MainActivity cannot return
        // here. Each onNext emission starts it again.
        disposable = observable.subscribeBy(
                onError = {
                    T.showThrowableError(it)
                    error()
                },
                onNext = {
                    val intent = Intent(this@InitActivity, MainActivity::class.java)

                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    finish()
                }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops callbacks from touching this activity after it is destroyed.
        disposable?.dispose()
    }
}
