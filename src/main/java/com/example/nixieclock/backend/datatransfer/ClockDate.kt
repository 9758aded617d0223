/*
 * Converts a date and time to and from a fixed 7-byte layout. The year takes two bytes, low byte
 * first. Month, day, hour, minute and second then follow as one unsigned byte each.
 */
package com.example.nixieclock.backend.datatransfer

import com.example.nixieclock.backend.extensions.fromUnsignedToInt
import com.example.nixieclock.backend.extensions.toUnsignedByte

data class ClockDate(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int
) {
    companion object {
        /**
         * Reads only the first seven bytes, so longer arrays are accepted and the extra bytes
         * ignored; shorter ones throw IllegalArgumentException.
         */
        fun fromByteArray(data: ByteArray): ClockDate {
            if (data.size < 7) {
                throw IllegalArgumentException()
            }
            val second = data[6].fromUnsignedToInt()

            val minute = data[5].fromUnsignedToInt()

            val hour = data[4].fromUnsignedToInt()

            val day = data[3].fromUnsignedToInt()

            val month = data[2].fromUnsignedToInt()

            // The year is little-endian: bytes 232 and 7 give 232 + 7 * 256 = 2024.
            val year = data[0].fromUnsignedToInt() + data[1].fromUnsignedToInt() * 0x100

            return ClockDate(year, month, day, hour, minute, second)
        }
    }

    fun asByteArray(): ByteArray {
        // Year is sent low byte first
        val year2 = (year / 0x100).toUnsignedByte()
        // The low byte is what remains after the high part is removed; for 2024 the high byte is 7
        // and the low is 2024 - 1792 = 232, stored as the signed byte -24.
        val year1 = (year - year2 * 0x100).toUnsignedByte()

        // toUnsignedByte clamps each field to 0..255 rather than wrapping it.
        val convertedSecond = second.toUnsignedByte()

        val convertedMinute = minute.toUnsignedByte()

        val convertedHour = hour.toUnsignedByte()

        val convertedDay = day.toUnsignedByte()

        val convertedMonth = month.toUnsignedByte()

        return byteArrayOf(
            year1,
            year2,
            convertedMonth,
            convertedDay,
            convertedHour,
            convertedMinute,
            convertedSecond
        )
    }
}
