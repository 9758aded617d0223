/*
 * Drives the alarms screen on the simulated clock. It checks that the ten time labels and switches
 * mirror the clock's characteristics, that picking a time and toggling a switch write back, that
 * each alarm has its own service, and how a state byte array decodes. Alarms are numbered 1 to 10
 * in the characteristic helpers, while the view id lists are indexed 0 to 9.
 */
package com.example.nixieclock

import android.app.TimePickerDialog
import androidx.appcompat.widget.SwitchCompat
import com.example.nixieclock.backend.characteristics.AlarmCharacteristics
import com.example.nixieclock.backend.datatransfer.ClockDate
import com.example.nixieclock.backend.service.AlarmService
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: the alarms screen, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest {

    private val times = listOf(R.id.alarmTime1, R.id.alarmTime2, R.id.alarmTime3, R.id.alarmTime4, R.id.alarmTime5,
        R.id.alarmTime6, R.id.alarmTime7, R.id.alarmTime8, R.id.alarmTime9, R.id.alarmTime10)
    private val switches = listOf(R.id.alarmSwitch1, R.id.alarmSwitch2, R.id.alarmSwitch3, R.id.alarmSwitch4, R.id.alarmSwitch5,
        R.id.alarmSwitch6, R.id.alarmSwitch7, R.id.alarmSwitch8, R.id.alarmSwitch9, R.id.alarmSwitch10)

    private fun MainActivity.alarmTime(alarm: Int) = ClockDate.fromByteArray(read(AlarmCharacteristics.timeCharacteristic(alarm)))

    /**
     * An alarm counts as on when the first byte of its state is nonzero; reading index 0 needs
     * each state to hold at least one byte.
     */
    private fun MainActivity.alarmsOn() = (1..10).map { read(AlarmCharacteristics.stateCharacteristic(it))[0] != 0.toByte() }

    @Test
    fun alarmsShowTheClockAndWriteATimeAndASwitch() {
        val activity = connectTo().apply { open(R.id.alarmFragment) }
        for (alarm in 1..10) {
            val time = activity.alarmTime(alarm)
            assertEquals("%02d:%02d".format(time.hour, time.minute), activity.text(times[alarm - 1]))
        }
        val on = activity.alarmsOn()
        assertEquals(on, switches.map { activity.view<SwitchCompat>(it).isChecked })

        activity.click(R.id.alarmTime3)
        // The dialog confirms 21:15; the expected ClockDate has zero date fields and zero seconds,
        // so only hour and minute reach the clock.
        confirm<TimePickerDialog> { updateTime(21, 15) }
        assertEquals(ClockDate(0, 0, 0, 21, 15, 0), activity.alarmTime(3))
        assertEquals("21:15", activity.text(R.id.alarmTime3))

        activity.click(R.id.alarmSwitch8)
        // Index 7 is alarm 8; only that state flips, and every other one stays as read before the
        // click.
        assertEquals(on.mapIndexed { i, it -> if (i == 7) !it else it }, activity.alarmsOn())
    }

    @Test
    fun eachAlarmHasItsOwnService() {
        assertEquals(UUID.fromString("00007510-f908-44b0-81b9-3450ca663f46"), AlarmCharacteristics.timeCharacteristic(1).serviceUuid)
        assertEquals(UUID.fromString("000075a0-f908-44b0-81b9-3450ca663f46"), AlarmCharacteristics.timeCharacteristic(10).serviceUuid)
        // Ten alarms give ten distinct service UUIDs, and the next line checks that an alarm's
        // time and state share one service.
        assertEquals(10, (1..10).map { AlarmCharacteristics.stateCharacteristic(it).serviceUuid }.toSet().size)
        assertEquals(AlarmCharacteristics.timeCharacteristic(4).serviceUuid, AlarmCharacteristics.stateCharacteristic(4).serviceUuid)
    }

    @Test
    fun alarmIsOffWhenItsStateIsEmptyOrZero() {
        val activity = connectTo()
        val service = AlarmService(activity.device.peripheral!!)
        val decoded = listOf(byteArrayOf(), byteArrayOf(0), byteArrayOf(2)).map {
            activity.clockSets(AlarmCharacteristics.stateCharacteristic(10), it)
            // readState takes a zero-based index, so 9 reads alarm 10, the one just set. An empty
            // array decodes as off, 0 as off, and a nonzero first byte such as 2 as on.
            runBlocking { service.readState(9) }
        }
        assertEquals(listOf(false, false, true), decoded)
    }
}
