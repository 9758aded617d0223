/*
 * Checks two rules without the screens. isStructureCorrect accepts a discovered service list only
 * when every service and characteristic of the clock is present, with extra ones allowed.
 * ScanAdapter keeps a single row per device across repeated updates. The clock's characteristics
 * are grouped by service UUID into DiscoveredService values to mimic what discovery returns.
 */
package com.example.nixieclock

import androidx.recyclerview.widget.RecyclerView
import com.example.nixieclock.backend.characteristics.AlarmCharacteristics
import com.example.nixieclock.backend.characteristics.SettingsCharacteristics
import com.example.nixieclock.backend.characteristics.StatusCharacteristics
import com.example.nixieclock.backend.characteristics.StopwatchCharacteristics
import com.example.nixieclock.backend.characteristics.TimerCharacteristics
import com.example.nixieclock.ui.scanner.ScanAdapter
import com.norlenex.kable.Characteristic
import com.norlenex.kable.DiscoveredService
import com.norlenex.kable.Scanner
import com.norlenex.kable.characteristicOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that scanning and connecting rest on. */
@RunWith(RobolectricTestRunner::class)
class ConnectionRulesTest {

    /**
     * Twelve fixed characteristics (1 status, 2 stopwatch, 3 timer, 6 settings) plus a time and a
     * state for each of ten alarms, 32 in all.
     */
    private val clock: List<Characteristic> = listOf(
        StatusCharacteristics.timeCharacteristic,
        StopwatchCharacteristics.timeCharacteristic, StopwatchCharacteristics.stateCharacteristic,
        TimerCharacteristics.timeCharacteristic, TimerCharacteristics.setTimeCharacteristic, TimerCharacteristics.stateCharacteristic,
        SettingsCharacteristics.doubleDotsFrequencyCharacteristic, SettingsCharacteristics.timeShowLengthCharacteristic,
        SettingsCharacteristics.dateShowLengthCharacteristic, SettingsCharacteristics.alarmRingLengthCharacteristic,
        SettingsCharacteristics.timerRingLengthCharacteristic, SettingsCharacteristics.dateFormatCharacteristic
    ) + (1..10).flatMap { listOf(AlarmCharacteristics.timeCharacteristic(it), AlarmCharacteristics.stateCharacteristic(it)) }

    /**
     * Grouping by service UUID yields one DiscoveredService per service, so an alarm's time and
     * state land in the same service.
     */
    private fun services(characteristics: List<Characteristic>) =
        characteristics.groupBy { it.serviceUuid }.map { (uuid, list) -> DiscoveredService(uuid, list) }

    @Test
    fun structureNeedsEveryServiceAndCharacteristicOfTheClock() {
        assertTrue(isStructureCorrect(services(clock)))
        assertFalse(isStructureCorrect(emptyList()))
        // Dropping every characteristic of alarm 10's service removes that whole service, which
        // fails the check.
        assertFalse(isStructureCorrect(services(clock.filter { it.serviceUuid != AlarmCharacteristics.timeCharacteristic(10).serviceUuid })))
        // Removing one characteristic while its service remains also fails, so the check works per
        // characteristic, not only per service.
        assertFalse(isStructureCorrect(services(clock - TimerCharacteristics.setTimeCharacteristic)))
        val heartRate = characteristicOf("0000180d-0000-1000-8000-00805f9b34fb", "00002a37-0000-1000-8000-00805f9b34fb")
        val extraInStatus = characteristicOf(StatusCharacteristics.timeCharacteristic.serviceUuid.toString(), "000075ff-f908-44b0-81b9-3450ca663f46")
        // Extras pass: a whole service outside the clock, and an unknown characteristic inside the
        // status service.
        assertTrue(isStructureCorrect(services(clock + heartRate + extraInStatus)))
    }

    @Test
    fun scanListKeepsOneRowPerAddress() {
        // Stable ids let the test read each row's id back through getItemId.
        val adapter = ScanAdapter {}.apply { setHasStableIds(true) }
        var inserted = 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += itemCount }
        })
        // Two fresh scanners each yield two advertisements; the assertions below expect both
        // rounds to carry the same two addresses.
        val firstRound = runBlocking { Scanner().advertisements.take(2).toList() }
        val secondRound = runBlocking { Scanner().advertisements.take(2).toList() }
        adapter.update(firstRound)
        adapter.update(secondRound)
        // The observer sums every inserted range, so 2 means the second update inserted nothing.
        assertEquals(2, inserted)
        assertEquals(2, adapter.itemCount)
        // The ids are compared as literal values in first-seen order.
        assertEquals(listOf(0x01_0AL, 0x02_0BL), (0 until adapter.itemCount).map { adapter.getItemId(it) })
    }
}
