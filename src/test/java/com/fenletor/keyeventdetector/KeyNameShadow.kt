/*
 * Supplies KeyEvent's native key-name lookup by reflecting over its public KEYCODE_ constants.
 */
package com.fenletor.keyeventdetector

import android.view.KeyEvent

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyEvent

/**
 * Plays the platform's native key-name table, which Robolectric leaves unshadowed on SDK 35, from
 * KeyEvent's own KEYCODE_ constants.
 */
@Implements(KeyEvent::class)
class KeyNameShadow : ShadowKeyEvent() {

    companion object {
        /**
         * The name test runs before getInt, so only KEYCODE_ fields are read as ints. An unmatched
         * code yields null. The prefix is stripped because keyCodeToString adds it back, so 29
         * gives A and then KEYCODE_A.
         */
        @JvmStatic
        @Implementation
        fun nativeKeyCodeToString(keyCode: Int): String? = KeyEvent::class.java.fields
            .firstOrNull { it.name.startsWith("KEYCODE_") && it.getInt(null) == keyCode }
            ?.name?.removePrefix("KEYCODE_")
    }
}
