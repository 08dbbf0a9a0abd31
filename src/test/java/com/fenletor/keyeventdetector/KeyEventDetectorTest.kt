/*
 * Drives MainActivity through Robolectric as a user would. launch resolves the activity from the
 * manifest's launch intent. press tags a KeyEvent with a fake keyboard, dispatches it and drains
 * the main looper, while text and rows read back what the screen shows. Posted work runs only when
 * a test idles the main looper, so timed behaviour is stepped with idleFor. Each test covers one
 * behaviour: the waiting screen, crash logging, device listing, the capped history, the reset
 * timer and the title toggles.
 */
package com.fenletor.keyeventdetector

import android.app.Activity
import android.hardware.input.InputManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import com.orhanobut.logger.Logger

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowLog

import java.time.Duration

/**
 * The runner supplies a default crash handler before the app starts, and KeyNameShadow gives
 * KeyEvent its key names.
 */
@RunWith(AppTestRunner::class)
@Config(shadows = [KeyNameShadow::class])
class KeyEventDetectorTest {

    /**
     * This is the device behind every press, so its name Keyboard is what the device field and
     * history rows are expected to show.
     */
    private val keyboard = device(1, "Keyboard")

    // Logger's adapters are static and outlive each test's Application.
    @After
    fun clearLogAdapters() = Logger.clearLogAdapters()

    private fun device(id: Int, name: String) = InputDeviceBuilder.newBuilder().setId(id).setName(name).build()

    /** Starts the app as its launcher would, from the manifest. */
    private fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test if the manifest has no launcher entry, and the next check pins
        // that entry to MainActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Each row of a list as its own adapter binds it. */
    private fun rows(activity: Activity, id: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(id)
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map {
            // Each position gets a fresh holder, so rows are bound independently of recycling.
            // View type 0 is assumed for every row, and the cast below throws if a row is not a
            // TextView.
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, it)
            (holder.itemView as TextView).text.toString()
        }
    }

    /** Delivers a key event from the keyboard, as the input system would, and runs what it posts. */
    private fun press(activity: Activity, keyCode: Int, action: Int = KeyEvent.ACTION_DOWN) {
        val event = KeyEvent(action, keyCode)
        // Attaching the keyboard is what lets the screen and history name the device Keyboard.
        Shadow.extract<ShadowInputEvent>(event).setDevice(keyboard)
        activity.dispatchKeyEvent(event)
        // idle runs only tasks due now without advancing the clock, so a pending ten-second reset
        // stays pending.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsWaitingForInputAndBothLists() {
        val activity = launch().get()
        assertSame(RuntimeEnvironment.getApplication(), KeyEventDetectorApplication.appContext)
        assertEquals("WAITING FOR INPUT...", text(activity, R.id.textView_key_code))
        assertEquals("", text(activity, R.id.textView_inputted_device_name))
        for (list in listOf(R.id.recyclerView_devices, R.id.recyclerView_history)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(list).visibility)
        }
    }

    @Test
    fun crashIsLoggedThenHandedToThePreviousHandler() {
        val crash = IllegalStateException("boom")
        // The current handler was installed over AppTestRunner's. Because that previous handler
        // rethrows, assertThrows receives the very same crash instance.
        val handedOn = assertThrows(IllegalStateException::class.java) {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        }
        assertSame(crash, handedOn)
        // ShadowLog records android.util.Log calls. The whole message list serves as the failure
        // text, so a miss shows what was logged.
        val logs = ShadowLog.getLogs().map { it.msg }
        assertTrue(logs.toString(), logs.any { "CRASH LOG" in it })
        assertTrue(logs.toString(), logs.any { "IllegalStateException: boom" in it })
    }

    @Test
    fun devicesAreListedOnEveryResume() {
        val inputManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java))
        // The devices are registered before launch, so the first resume lists two devices in
        // insertion order.
        inputManager.addInputDevice(keyboard)
        inputManager.addInputDevice(device(2, "Gamepad"))
        val controller = launch()
        assertEquals(listOf("Keyboard", "Gamepad"), rows(controller.get(), R.id.recyclerView_devices))

        // A device added while paused must appear after resume, which shows the list is rebuilt on
        // resume and not only on create.
        controller.pause()
        inputManager.addInputDevice(device(3, "Remote"))
        controller.resume()
        assertEquals(listOf("Keyboard", "Gamepad", "Remote"), rows(controller.get(), R.id.recyclerView_devices))
    }

    @Test
    fun keyDownIsShownAndRecordedUpToTheNewest100() {
        val activity = launch().get()
        press(activity, KeyEvent.KEYCODE_A)
        assertEquals("KEYCODE_A", text(activity, R.id.textView_key_code))
        assertEquals("Keyboard", text(activity, R.id.textView_inputted_device_name))
        val row = rows(activity, R.id.recyclerView_history).single()
        assertTrue(row, row.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} Keyboard -> KEYCODE_A")))

        press(activity, KeyEvent.KEYCODE_A, KeyEvent.ACTION_UP)
        assertEquals(1, rows(activity, R.id.recyclerView_history).size)

        // Only the newest 100 presses are kept.
        repeat(100) { press(activity, KeyEvent.KEYCODE_B) }
        // This makes 101 presses in total. The KEYCODE_A row is the oldest, so it is the one
        // dropped at the 100-row cap.
        val rows = rows(activity, R.id.recyclerView_history)
        assertEquals(100, rows.size)
        assertTrue(rows.none { it.endsWith("KEYCODE_A") })
    }

    @Test
    fun screenResetsTenSecondsAfterTheLastPress() {
        val activity = launch().get()
        val looper = shadowOf(Looper.getMainLooper())
        press(activity, KeyEvent.KEYCODE_A)
        // B at 6 s restarts the countdown. At 15 s, A's 10 s have passed but only 9 s have passed
        // since B, so B still shows.
        looper.idleFor(Duration.ofSeconds(6))
        press(activity, KeyEvent.KEYCODE_B)
        looper.idleFor(Duration.ofSeconds(9))
        assertEquals("KEYCODE_B", text(activity, R.id.textView_key_code))

        // At 16 s, exactly 10 s after B, the reset has run.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("WAITING FOR INPUT...", text(activity, R.id.textView_key_code))
        assertEquals("", text(activity, R.id.textView_inputted_device_name))
    }

    @Test
    fun titlesToggleTheirLists() {
        val activity = launch().get()
        for ((title, list) in listOf(
            R.id.textView_history_title to R.id.recyclerView_history,
            R.id.textView_devices_title to R.id.recyclerView_devices
        )) {
            val listView = activity.findViewById<View>(list)
            // The first click hides the list as INVISIBLE rather than GONE, and the second click
            // shows it again.
            activity.findViewById<View>(title).performClick()
            assertEquals(View.INVISIBLE, listView.visibility)
            activity.findViewById<View>(title).performClick()
            assertEquals(View.VISIBLE, listView.visibility)
        }
    }
}
