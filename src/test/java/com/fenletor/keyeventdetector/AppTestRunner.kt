/*
 * Runs every test in a Robolectric sandbox that first installs a rethrowing default
 * uncaught-exception handler, so the app's crash handler has a previous handler to find and hand
 * crashes to.
 */
package com.fenletor.keyeventdetector

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

import java.lang.reflect.Method

/**
 * Plays the part of Android's runtime, which installs a default crash handler before any
 * Application exists; Robolectric's JVM has none, and KeyEventDetectorApplication reads it.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // Like the runtime's handler it ends the crashed run, here by throwing the crash on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        // The handler is set before super.beforeTest, which sets up the test's Application, so the
        // handler already exists when the app reads it.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
