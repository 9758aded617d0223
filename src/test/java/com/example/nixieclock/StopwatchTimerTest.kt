/*
 * Drives the stopwatch and timer screens of a connected MainActivity under Robolectric and checks
 * both directions of the exchange with the clock. Values pushed with clockSets must appear in the
 * views, and button clicks must leave the expected state byte or stored time, which the tests read
 * back with read. The visibility of each screen's controls is compared as a bit string built by
 * shown, so one assertion covers every control. Each test gets its activity from connectTo and
 * opens the fragment it needs before pushing values.
 */
package com.example.nixieclock

import android.view.View
import android.widget.EditText
import com.example.nixieclock.backend.characteristics.StopwatchCharacteristics
import com.example.nixieclock.backend.characteristics.TimerCharacteristics
import com.example.nixieclock.backend.datatransfer.ClockTime
import com.example.nixieclock.backend.extensions.toInt
import com.example.nixieclock.ui.bottom_navigation_fragments.timer.TimerViewModel
import com.norlenex.kable.Characteristic
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 7 and 8: the stopwatch and timer screens, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class StopwatchTimerTest {

    /**
     * The tests expect one state byte here: 0 after pause, 1 after start or resume, and 2 after
     * reset or delete.
     */
    private val stopwatchState = StopwatchCharacteristics.stateCharacteristic
    private val timerState = TimerCharacteristics.stateCharacteristic
    private val setTime = TimerCharacteristics.setTimeCharacteristic
    /**
     * The order of these ids fixes the position of each digit in shown's string, so "011" means
     * start hidden and pause and reset shown.
     */
    private val stopwatchViews = listOf(R.id.startStopwatchButton, R.id.pauseStopwatchButton, R.id.resetStopwatchButton)
    private val timerViews = listOf(R.id.startTimerButton, R.id.resumeTimerButton, R.id.pauseTimerButton,
        R.id.deleteTimerButton, R.id.timerText, R.id.editTextLayout)

    /** The views that show, as a string of 1 (shown) and 0. */
    private fun MainActivity.shown(ids: List<Int>) =
        ids.joinToString("") { if (view<View>(it).visibility == View.VISIBLE) "1" else "0" }

    /**
     * The whole stored array goes through toInt, and the tests compare the result against a count
     * of seconds.
     */
    private fun MainActivity.stored(characteristic: Characteristic) = read(characteristic).toInt()

    /**
     * Only the first byte counts as the state.
     */
    private fun MainActivity.state(characteristic: Characteristic) = read(characteristic)[0].toInt()

    @Test
    fun stopwatchShowsTheClockAndWritesItsStates() {
        val activity = connectTo().apply { open(R.id.stopwatchFragment) }
        // The expected text comes from whatever time the clock holds on connecting, so the check
        // does not rest on a start value.
        val time = ClockTime.fromByteArray(activity.read(StopwatchCharacteristics.timeCharacteristic))
        assertEquals("%02d:%02d:%02d".format(time.hour, time.minute, time.second), activity.text(R.id.stopwatchText))
        activity.clockSets(StopwatchCharacteristics.timeCharacteristic, ClockTime(1, 2, 5).asByteArray())
        assertEquals("01:02:05", activity.text(R.id.stopwatchText))

        // State 2 must leave only the start button shown.
        activity.clockSets(stopwatchState, byteArrayOf(2))
        assertEquals("100", activity.shown(stopwatchViews))
        activity.click(R.id.startStopwatchButton)
        assertEquals(1, activity.state(stopwatchState))
        assertEquals("011", activity.shown(stopwatchViews))
        activity.click(R.id.pauseStopwatchButton)
        assertEquals(0, activity.state(stopwatchState))
        assertEquals("101", activity.shown(stopwatchViews))
        activity.click(R.id.resetStopwatchButton)
        assertEquals(2, activity.state(stopwatchState))
        assertEquals("100", activity.shown(stopwatchViews))
    }

    @Test
    fun timerStartsFromTheTypedTimeAndWritesItsStates() {
        val activity = connectTo().apply { open(R.id.timerFragment) }
        // Zeroing the stored time first means a later 90 can only have come from the typed text.
        activity.clockSets(setTime, ClockTime(0, 0, 0).asByteArray())
        activity.clockSets(timerState, byteArrayOf(2))
        assertEquals("100001", activity.shown(timerViews))
        // Only the last text, "1:30", is valid: 1 minute and 30 seconds gives 1*60+30 = 90.
        for (text in listOf("1:75", "abc", "1:30")) {
            activity.view<EditText>(R.id.editTextTime).setText(text)
            activity.click(R.id.startTimerButton)
        }
        assertEquals(90, activity.stored(setTime))
        assertEquals(1, activity.state(timerState))
        assertEquals("001110", activity.shown(timerViews))
        activity.clockSets(TimerCharacteristics.timeCharacteristic, ClockTime(0, 1, 15).asByteArray())
        assertEquals("00:01:15", activity.text(R.id.timerText))

        activity.click(R.id.pauseTimerButton)
        assertEquals(0, activity.state(timerState))
        assertEquals("010110", activity.shown(timerViews))
        activity.click(R.id.resumeTimerButton)
        assertEquals(1, activity.state(timerState))
        activity.click(R.id.deleteTimerButton)
        assertEquals(2, activity.state(timerState))
        assertEquals("100001", activity.shown(timerViews))
    }

    @Test
    fun timerTextIsSecondsMinutesAndHoursInRange() {
        val activity = connectTo()
        // Calls the view model directly, so texts reach startTimer without going through the
        // EditText.
        val timer = TimerViewModel(activity.device.peripheral!!)
        fun written(text: String): Int {
            // Resetting before each try makes a rejected text read back as 0 instead of the
            // previous value.
            activity.clockSets(setTime, ClockTime(0, 0, 0).asByteArray())
            timer.startTimer(text)
            idle()
            return activity.stored(setTime)
        }
        assertEquals(7, written("7"))
        // 2*3600 + 3*60 + 4 = 7384 seconds.
        assertEquals(2 * 3600 + 3 * 60 + 4, written("2:3:4"))
        assertEquals(23 * 3600 + 59 * 60 + 59, written("23:59:59"))
        // An hour of 24, a lone field of 60, four fields, a negative number, a trailing colon and
        // empty text must all write nothing; each text serves as its own assertion message.
        for (text in listOf("24:00:00", "60", "1:2:3:4", "-5", "1:", "")) assertEquals(text, 0, written(text))
    }

    @Test
    fun unknownStateBytesLeaveTheViewsAsTheyAre() {
        val activity = connectTo().apply { open(R.id.stopwatchFragment) }
        // State 1 shows pause and reset, and the unknown byte 7 must keep that "011".
        activity.clockSets(stopwatchState, byteArrayOf(1))
        activity.clockSets(stopwatchState, byteArrayOf(7))
        assertEquals("011", activity.shown(stopwatchViews))
        activity.open(R.id.timerFragment)
        activity.clockSets(timerState, byteArrayOf(0))
        activity.clockSets(timerState, byteArrayOf(7))
        assertEquals("010110", activity.shown(timerViews))
        activity.clockSets(stopwatchState, byteArrayOf(2)) // the clock holds valid states again
        activity.clockSets(timerState, byteArrayOf(2))
    }
}
