/*
 * Sets up the app process: installs MultiDex on older devices, stores the application context for
 * static access, adds an Android log adapter and logs every uncaught exception before handing it
 * to the handler that was the default before this class. That prior handler is captured when the
 * instance is constructed, and onCreate later installs this class in its place.
 */
package com.fenletor.keyeventdetector

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.HandlerThread
import android.support.multidex.MultiDex

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class KeyEventDetectorApplication : Application(), Thread.UncaughtExceptionHandler {

    companion object {
        @JvmStatic
        lateinit var appContext: Context
    }

    private val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Multidex support is built into the platform from API 21, so it is only installed below
        // that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // appContext is lateinit, so reading it before onCreate runs throws.
        appContext = applicationContext

        HandlerThread("KeyEventDetectorApplication-Logger").also {
            it.start()
        }
        Logger.addLogAdapter(AndroidLogAdapter())
        // From here on, crashes on any thread go to uncaughtException below.
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Logger.e(e, "CRASH LOG")
        // Passes the crash on so the earlier handler still runs after logging.
        uncaughtExceptionHandler.uncaughtException(t, e)
    }
}
