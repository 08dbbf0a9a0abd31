/*
 * Shows the key code and device name of the latest key press, keeps the last 100 presses in a
 * history list and lists the connected input devices. Key-down events caught in dispatchKeyEvent
 * are posted to the main-thread handler, which calls receiveKeyEvent. That method updates the
 * labels and the history queue, scrolls the history list and schedules reset to clear the labels
 * after ten seconds without input. onDestroy drops any of these posts still pending.
 */
package com.fenletor.keyeventdetector

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View

import com.google.common.collect.EvictingQueue
import com.fenletor.keyeventdetector.adapter.InputDeviceDataAdapter
import com.fenletor.keyeventdetector.adapter.InputtedHistoryDataAdapter

import kotlinx.android.synthetic.main.activity_main.*

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Queue
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private var resetRunnable: Runnable? = null
    /**
     * When the queue already holds 100 entries, adding one evicts the oldest; the history adapter
     * is given this same queue, so it sees each change.
     */
    private val histories: Queue<History> = EvictingQueue.create<History>(100)

    private val inputDeviceDataAdapter = InputDeviceDataAdapter(emptyArray())
    private val inputtedHistoryDataAdapter = InputtedHistoryDataAdapter(histories)
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        recyclerView_devices.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView_devices.adapter = inputDeviceDataAdapter

        recyclerView_history.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView_history.adapter = inputtedHistoryDataAdapter

        // The click listeners reach the activity through this weak reference and do nothing once
        // it has been cleared.
        val reference = WeakReference(this)

        // Hide or show
        textView_history_title.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                reference.get()?.also { it ->
                    it.recyclerView_history.also {
                        // INVISIBLE hides the list but keeps its layout space; a second tap shows
                        // it again.
                        it.visibility = if (it.visibility != View.VISIBLE) {
                            View.VISIBLE
                        } else View.INVISIBLE
                    }
                }
            }
        })
        textView_devices_title.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                reference.get()?.also { it ->
                    it.recyclerView_devices.also {
                        it.visibility = if (it.visibility != View.VISIBLE) {
                            View.VISIBLE
                        } else View.INVISIBLE
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The device list is rebuilt on every resume, so devices connected while the activity was
        // paused appear.
        refreshDevices()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the pending scroll and reset posts so none of them runs after destruction.
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun refreshDevices() {
        runOnUiThread(object : Runnable {
            override fun run() {
                inputDeviceDataAdapter.setDataSet(InputDevice.getDeviceIds().map { InputDevice.getDevice(it) }.toTypedArray())
                inputDeviceDataAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Runs ten seconds after the latest key press; clearing resetRunnable first means the next key
     * press has nothing to cancel.
     */
    internal fun reset() {
        resetRunnable = null
        textView_key_code.text = "WAITING FOR INPUT..."
        textView_inputted_device_name.text = ""
    }

    internal fun receiveKeyEvent(event: KeyEvent) {
        val keyCodeString = KeyEvent.keyCodeToString(event.keyCode)
        textView_key_code.text = keyCodeString
        textView_inputted_device_name.text = "${event.device.name}"
        // The time is taken when this method runs, which is after the handler post from
        // dispatchKeyEvent, not at the moment of the press.
        histories.add(History(dateFormatter.format(Date()), keyCodeString, event.device.name))
        inputtedHistoryDataAdapter.notifyDataSetChanged()

        val weakSelf = WeakReference(this)

        // The scroll is delayed 100 ms and aims at the newest entry; with a full queue that is
        // position 99.
        mainHandler.postDelayed(
            object : Runnable {
                override fun run() {
                    weakSelf.get()?.also {
                        it.recyclerView_history.smoothScrollToPosition(histories.size - 1)
                    }

                }
            },
            100
        )

        // Cancelling the earlier reset makes the timeout count from the latest press: presses at 0
        // s and 4 s clear the labels at 14 s, not 10 s.
        resetRunnable?.also { mainHandler.removeCallbacks(it) }
        resetRunnable = object : Runnable {
            override fun run() {
                weakSelf.get()?.also {
                    it.reset()
                }
            }
        }
        mainHandler.postDelayed(resetRunnable, TimeUnit.SECONDS.toMillis(10))

    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only ACTION_DOWN is handled, so each press is recorded once. Every path returns false,
        // and super is never called.
        event?.also { keyEvent ->
            val weakSelf = WeakReference(this)

            when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> {
                    // The event is handled in a later main-thread message, after this dispatch
                    // call has returned.
                    mainHandler.post(object : Runnable {
                        override fun run() {
                            weakSelf.get()?.also { it ->
                                it.receiveKeyEvent(keyEvent)
                            }
                        }
                    })
                }
                else -> return false
            }
        }
        return false
    }

}
