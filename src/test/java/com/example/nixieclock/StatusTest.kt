/*
 * Checks the status screen and the set-time screen against the simulated clock's time
 * characteristic. The status text follows both reads and notifications. Custom time, custom date,
 * phone sync and NTP sync each write a ClockDate back. Expected values come from decoding the
 * clock's bytes, and both sync tests compare the result with the phone's clock within three
 * seconds.
 */
package com.example.nixieclock

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.example.nixieclock.backend.characteristics.StatusCharacteristics
import com.example.nixieclock.backend.datatransfer.ClockDate
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 4 and 5: the status screen and setting the clock's time. */
@RunWith(RobolectricTestRunner::class)
class StatusTest {

    private val time = StatusCharacteristics.timeCharacteristic

    private fun MainActivity.clockTime() = ClockDate.fromByteArray(read(time))

    /**
     * Turns a ClockDate into epoch milliseconds in the default time zone; Calendar months start at
     * 0, hence month - 1, and clear() leaves the milliseconds at zero.
     */
    private fun ClockDate.millis() =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, minute, second) }.timeInMillis

    private fun setTimeScreen(): MainActivity = connectTo().apply {
        open(R.id.settingsFragment)
        tapPreference("time")
    }

    @Test
    fun statusShowsTheClockTimeAndFollowsItsNotifications() {
        val activity = connectTo()
        val clock = activity.clockTime()
        assertEquals("%02d:%02d:%02d".format(clock.hour, clock.minute, clock.second), activity.text(R.id.status_time))
        assertEquals("${clock.day}. ${clock.month}. ${clock.year}", activity.text(R.id.status_date))

        activity.clockSets(time, ClockDate(2025, 1, 2, 3, 4, 5).asByteArray())
        assertEquals("03:04:05", activity.text(R.id.status_time))
        // The date shows day, month and year unpadded, separated by a dot and a space.
        assertEquals("2. 1. 2025", activity.text(R.id.status_date))
    }

    @Test
    fun customTimeWritesTheHourAndMinuteAndKeepsTheDate() {
        val activity = setTimeScreen()
        val before = activity.clockTime()
        val screen = activity.screen as PreferenceFragmentCompat
        assertEquals("%02d:%02d:%02d".format(before.hour, before.minute, before.second), screen.findPreference<Preference>("custom_time")!!.summary)
        assertEquals("${before.day}. ${before.month}. ${before.year}", screen.findPreference<Preference>("custom_date")!!.summary)

        activity.tapPreference("custom_time")
        confirm<TimePickerDialog> { updateTime(7, 45) }
        // Only hour and minute change; the seconds become 0 and the date stays as it was.
        assertEquals(ClockDate(before.year, before.month, before.day, 7, 45, 0), activity.clockTime())
    }

    @Test
    fun customDateWritesTheDateWithItsMonthAndKeepsTheTime() {
        val activity = setTimeScreen()
        val before = activity.clockTime()
        activity.tapPreference("custom_date")
        // Calendar.MARCH is the zero-based month 2; the clock must store it as 3.
        confirm<DatePickerDialog> { updateDate(2026, Calendar.MARCH, 14) }
        assertEquals(ClockDate(2026, 3, 14, before.hour, before.minute, before.second), activity.clockTime())
    }

    @Test
    fun syncWritesThePhoneTime() {
        val activity = setTimeScreen()
        // Starting from 2000 makes a successful write easy to tell from the old value.
        activity.clockSets(time, ClockDate(2000, 1, 1, 0, 0, 0).asByteArray())
        activity.tapPreference("sync")
        // The written time must lie within 3000 ms of the phone's current time.
        assertEquals(System.currentTimeMillis().toDouble(), activity.clockTime().millis().toDouble(), 3000.0)
    }

    @Test
    fun ntpWritesTheTimeOfTheNtpServer() {
        val activity = setTimeScreen()
        activity.clockSets(time, ClockDate(2000, 1, 1, 0, 0, 0).asByteArray())
        activity.tapPreference("ntp")
        // The NTP answer arrives asynchronously, so the loop polls for up to ten seconds, idling
        // the looper every 50 ms until the year leaves 2000.
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.clockTime().year == 2000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
        assertNotEquals(2000, activity.clockTime().year)
        assertEquals(System.currentTimeMillis().toDouble(), activity.clockTime().millis().toDouble(), 3000.0)
    }
}
