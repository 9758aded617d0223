/*
 * Covers the settings screen against the simulated clock. Values read from five numeric
 * characteristics and the date format byte land in shared preferences and in summaries, edits are
 * written back, and invalid input is refused. Communication failures show one toast and return to
 * the scanner. The last two tests check the date format mapping and that a stopwatch state outside
 * 0 to 2 raises the view model's error flag.
 */
package com.example.nixieclock

import android.content.Context
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.example.nixieclock.backend.characteristics.SettingsCharacteristics
import com.example.nixieclock.backend.characteristics.StatusCharacteristics
import com.example.nixieclock.backend.characteristics.StopwatchCharacteristics
import com.example.nixieclock.backend.extensions.toInt
import com.example.nixieclock.ui.bottom_navigation_fragments.stopwatch.StopwatchViewModel
import com.norlenex.kable.Neighbourhood
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 9 and 11: the clock settings and communication errors, and the branches they rest on. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Preference keys paired with the characteristic each one stores; the toInt reads below treat
     * every value as a four-byte integer.
     */
    private val numbers = mapOf(
        "blinking frequency" to SettingsCharacteristics.doubleDotsFrequencyCharacteristic,
        "time interval" to SettingsCharacteristics.timeShowLengthCharacteristic,
        "date interval" to SettingsCharacteristics.dateShowLengthCharacteristic,
        "alarm ring length" to SettingsCharacteristics.alarmRingLengthCharacteristic,
        "timer ring length" to SettingsCharacteristics.timerRingLengthCharacteristic
    )
    private val dateFormat = SettingsCharacteristics.dateFormatCharacteristic

    private fun MainActivity.preference(key: String) = (screen as PreferenceFragmentCompat).findPreference<Preference>(key)!!

    private fun MainActivity.change(key: String, value: String) {
        // Calls the change listener directly, as a confirmed edit would, without opening the
        // dialog.
        preference(key).callChangeListener(value)
        idle()
    }

    @Test
    fun settingsAreReadFromTheClockAndChangesWrittenToIt() {
        val activity = connectTo().apply { open(R.id.settingsFragment) }
        // The package's default shared preferences file, where the screen keeps the clock's values
        // as strings.
        val stored = activity.getSharedPreferences("com.example.nixieclock_preferences", Context.MODE_PRIVATE)
        for ((key, characteristic) in numbers) assertEquals(activity.read(characteristic).toInt().toString(), stored.getString(key, null))
        // A date format byte of 1 is expected as us, any other as eu.
        assertEquals(if (activity.read(dateFormat)[0] == 1.toByte()) "us" else "eu", stored.getString("date format", null))

        // The summaries are checked after a round trip through another screen.
        activity.open(R.id.statusFragment)
        activity.open(R.id.settingsFragment)
        for ((key, characteristic) in numbers) assertEquals(activity.read(characteristic).toInt().toString(), activity.preference(key).summary)

        activity.change("alarm ring length", "45")
        // 45 is written as a big-endian four-byte integer.
        assertArrayEquals(byteArrayOf(0, 0, 0, 45), activity.read(SettingsCharacteristics.alarmRingLengthCharacteristic))
        val held = numbers.mapValues { activity.read(it.value).toInt() }
        // Each numeric preference receives an empty string, and every characteristic must keep the
        // value it held.
        for (key in numbers.keys) activity.change(key, "") // a cleared field is refused
        assertEquals(held, numbers.mapValues { activity.read(it.value).toInt() })
        activity.change("date format", "us")
        assertArrayEquals(byteArrayOf(1), activity.read(dateFormat))
    }

    @Test
    fun aClockThatStopsAnsweringShowsTheErrorAndReturnsToTheScanner() {
        val activity = connectTo()
        // The link drops without the app asking; opening alarms then fails its read, which must
        // show the error toast and go back to the scanner.
        runBlocking { activity.device.peripheral!!.disconnect() }
        activity.open(R.id.alarmFragment)
        assertEquals(activity.getString(R.string.error_toast_title), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.scanner, activity.destination)
    }

    @Test
    fun aScreenBackFromTheBackgroundShowsAnErrorOnce() {
        val app = Robolectric.buildActivity(MainActivity::class.java)
        val activity = connectTo(app = app)
        val time = StatusCharacteristics.timeCharacteristic
        // Reaches the simulated clock's value table to plant a one-byte time, too short for a
        // ClockDate, while the app is away.
        val clock = Neighbourhood.devices.first { it.name == "Nixie Clock" }.table
        val held = clock.getValue(time)
        app.backgroundAndBack { clock[time] = byteArrayOf(1) } // the status screen reads it on return
        // Restores the seven-byte time so later connections decode again.
        clock[time] = held
        // The failed read on return shows the error once, not once per retry.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(R.id.scanner, activity.destination)

        // Each pair opens a screen and then makes one write on it: sync on the set-time screen,
        // start on the stopwatch, delete on the timer.
        val screensAndWrites: List<Pair<() -> Unit, () -> Unit>> = with(activity) { listOf(
            { open(R.id.settingsFragment); tapPreference("time") } to { tapPreference("sync") },
            { open(R.id.stopwatchFragment) } to { click(R.id.startStopwatchButton) },
            { open(R.id.timerFragment) } to { click(R.id.deleteTimerButton) }) }
        for ((index, screenAndWrite) in screensAndWrites.withIndex()) {
            activity.tapDevice()
            screenAndWrite.first()
            app.backgroundAndBack()
            // The dropped link makes the write that follows fail.
            runBlocking { activity.device.peripheral!!.disconnect() } // the write after the return fails
            screenAndWrite.second()
            // The count starts at 1 from the first part of this test, so round 0 expects 2; one
            // more per round means each failure shows exactly one toast.
            assertEquals(index + 2, ShadowToast.shownToastCount())
            assertEquals(R.id.scanner, activity.destination)
        }
    }

    @Test
    fun onlyTheSecondDateFormatIsUs() {
        val activity = connectTo().apply { open(R.id.settingsFragment) }
        // The second entry value is us, the one stored as byte 1.
        assertEquals("us", (activity.preference("date format") as ListPreference).entryValues[1])
        activity.change("date format", "us")
        activity.change("date format", "eu")
        assertArrayEquals(byteArrayOf(0), activity.read(dateFormat))
        activity.change("date format", "us")
        // An unknown value writes 0 just as eu does, even right after us had set the byte to 1.
        activity.change("date format", "xx")
        assertArrayEquals(byteArrayOf(0), activity.read(dateFormat))
    }

    @Test
    fun stopwatchStateOutsideZeroToTwoIsAnError() {
        val activity = connectTo()
        val stopwatch = StopwatchViewModel(activity.device.peripheral!!)
        activity.clockSets(StopwatchCharacteristics.stateCharacteristic, byteArrayOf(3))
        stopwatch.readState()
        // Idling the looper lets the read's result reach the flag before it is checked.
        idle()
        assertEquals(true, stopwatch.stopwatchError.value)
        // Puts back a valid state so later connections to the same simulated clock do not read 3.
        activity.clockSets(StopwatchCharacteristics.stateCharacteristic, byteArrayOf(2)) // a valid state again
    }
}
