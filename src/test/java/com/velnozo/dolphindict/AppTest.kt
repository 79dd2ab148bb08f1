package com.velnozo.dolphindict

import android.app.Activity
import android.content.Intent
import android.os.Looper
import backend.Backend
import com.velnozo.dolphindict.business.module.DictModule
import com.velnozo.dolphindict.business.module.UserModule
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's tests run under Robolectric against the backend stand-in on a loopback port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun server() {
            // Runs once per test class. The app reads its server address from this property.
            System.setProperty("dolphindict.server", Backend.start())
        }
    }

    @Before
    fun emptyWordBook() {
        // The local database outlives a test in this sandbox; the app's own log-out clears it.
        DictModule.getWords().clearAll()
    }

    /** Runs the main looper while the app's background work answers, until [done] holds. */
    fun idleUntil(timeoutMs: Long = 8000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The main looper does not run by itself here. Idling runs what background work posted
            // to it.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            // Gives background threads time between polls.
            Thread.sleep(20)
        }
    }

    /** Registers a new user through the app's module, which logs it in. */
    fun newUser(password: String = "secret1"): String {
        // nanoTime keeps each name unique, so registrations never collide.
        val name = "u${System.nanoTime()}@test.com"
        var done = false
        UserModule.register(name, password).subscribe({ done = true }, { throw it })
        // Fails naming the user if registration or login did not finish in time.
        check(idleUntil { done && UserModule.isLoggedIn() }) { "register $name" }
        return name
    }

    /** Runs [block] with the app pointed at an address where nothing answers. */
    fun offline(block: () -> Unit) {
        val server = System.getProperty("dolphindict.server")
        System.setProperty("dolphindict.server", "http://127.0.0.1:9")
        try {
            block()
        } finally {
            // Restored in finally, so a failing block doesn't leave later tests offline.
            System.setProperty("dolphindict.server", server)
        }
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
            Robolectric.buildActivity(cls, intent).setup().get()

    /** The activity the app asked to start next, started the way Android would. */
    fun next(): Activity {
        // nextStartedActivity consumes the intent, so each call yields the following one.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: throw AssertionError("no activity started")
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }
}
