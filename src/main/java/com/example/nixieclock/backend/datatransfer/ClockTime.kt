/*
 * Packs a time of day into a 4-byte big-endian integer holding total seconds, and unpacks such
 * bytes back into hour, minute and second.
 */
package com.example.nixieclock.backend.datatransfer

import com.example.nixieclock.backend.extensions.toByteArray
import com.example.nixieclock.backend.extensions.toInt

data class ClockTime(
    val hour: Int,
    val minute: Int,
    val second: Int
) {
    fun asByteArray(): ByteArray {
        return (hour * 3600 + minute * 60 + second).toByteArray()
    }

    companion object {
        fun fromByteArray(array: ByteArray?): ClockTime {
            if (array == null || array.size < 4) {
                throw IllegalArgumentException()
            }
            val data = array.toInt()

            // For 3723 seconds this gives second 3, minute 123 / 60 = 2 and hour 1; hours are not
            // wrapped at 24.
            val second = data % 60
            val minute = (data % 3600) / 60
            val hour = data / 3600

            return ClockTime(hour, minute, second)
        }
    }
}
