/*
 * The three scan states the screen renders; Failed carries a message.
 */
package com.example.nixieclock.ui.scanner

sealed class ScanStatus {
    object Stopped : ScanStatus()
    object Started : ScanStatus()
    data class Failed(val message: CharSequence) : ScanStatus()
}
