/*
 * Holds one recorded key press: formatted time, key code name and device name.
 */
package com.fenletor.keyeventdetector

data class History(
    val time: String,
    val keyCode: String,
    val device: String
)
