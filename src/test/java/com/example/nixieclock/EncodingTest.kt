/*
 * Fixes the byte formats of ClockDate and ClockTime and of the integer, byte and boolean
 * conversion extensions, including which inputs are refused with IllegalArgumentException.
 */
package com.example.nixieclock

import com.example.nixieclock.backend.datatransfer.ClockDate
import com.example.nixieclock.backend.datatransfer.ClockTime
import com.example.nixieclock.backend.extensions.fromUnsignedToInt
import com.example.nixieclock.backend.extensions.toBool
import com.example.nixieclock.backend.extensions.toByteArray
import com.example.nixieclock.backend.extensions.toInt
import com.example.nixieclock.backend.extensions.toUnsignedByte
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The byte layouts that the clock's characteristics carry. */
class EncodingTest {

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun clockDateIsSevenBytesWithTheYearLowByteFirst() {
        val date = ClockDate(2024, 7, 20, 12, 30, 5)
        // 2024 is 0x07E8, sent low byte first as E8 07, then month, day, hour, minute and second
        // at one byte each.
        assertArrayEquals(bytes(0xE8, 0x07, 7, 20, 12, 30, 5), date.asByteArray())
        // Bytes after the seventh are ignored on decode; fewer than seven throw, as the next line
        // shows.
        assertEquals(date, ClockDate.fromByteArray(bytes(0xE8, 0x07, 7, 20, 12, 30, 5, 99)))
        assertThrows(IllegalArgumentException::class.java) { ClockDate.fromByteArray(bytes(0xE8, 0x07, 7, 20, 12, 30)) }
    }

    @Test
    fun clockTimeIsSecondsInFourBigEndianBytes() {
        // 7:30:15 is 7*3600 + 30*60 + 15 = 27015 seconds = 0x6987, sent as a big-endian four-byte
        // integer.
        assertArrayEquals(bytes(0, 0, 0x69, 0x87), ClockTime(7, 30, 15).asByteArray())
        assertEquals(ClockTime(7, 30, 15), ClockTime.fromByteArray(bytes(0, 0, 0x69, 0x87)))
        assertThrows(IllegalArgumentException::class.java) { ClockTime.fromByteArray(bytes(0, 0x69, 0x87)) }
        // A missing array is refused the same way as a short one.
        assertThrows(IllegalArgumentException::class.java) { ClockTime.fromByteArray(null) }
    }

    @Test
    fun convertersClampAndReadBytesAsUnsigned() {
        // Values clamp to 0..255 before narrowing: 300 gives 0xFF and -5 gives 0. 200 is stored as
        // the signed byte -56 (200 - 256), which fromUnsignedToInt reads back as 200.
        assertEquals(0xFF.toByte(), 300.toUnsignedByte())
        assertEquals(0.toByte(), (-5).toUnsignedByte())
        assertEquals((-56).toByte(), 200.toUnsignedByte())
        assertEquals(200, (-56).toByte().fromUnsignedToInt())
        assertArrayEquals(bytes(0x12, 0x34, 0xF6, 0x78), 0x1234F678.toByteArray())
        assertEquals(0x1234F678, bytes(0x12, 0x34, 0xF6, 0x78).toInt())
        assertArrayEquals(bytes(1), true.toByteArray())
        assertArrayEquals(bytes(0), false.toByteArray())
        // Any nonzero byte is true, not only 1.
        assertTrue(bytes(2).toBool())
        assertFalse(bytes(0).toBool())
    }
}
