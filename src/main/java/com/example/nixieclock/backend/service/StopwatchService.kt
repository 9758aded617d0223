/*
 * Gives stopwatch access over a BLE peripheral: the time and single-byte state characteristics are
 * offered as observed flows and as one-shot reads, and every other Peripheral call passes through
 * by delegation.
 */
package com.example.nixieclock.backend.service

import com.example.nixieclock.backend.characteristics.StopwatchCharacteristics
import com.example.nixieclock.backend.datatransfer.ClockTime
import com.norlenex.kable.Peripheral
import com.norlenex.kable.WriteType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class StopwatchService(private val peripheral: Peripheral) : Peripheral by peripheral {

    val time: Flow<ClockTime> = peripheral
        .observe(StopwatchCharacteristics.timeCharacteristic)
        .map(ClockTime::fromByteArray)

    /**
     * Only the first byte of each notification is kept, so an empty payload throws
     * IndexOutOfBoundsException.
     */
    val stopwatchState: Flow<Byte> = peripheral
        .observe(StopwatchCharacteristics.stateCharacteristic)
        .map { it[0] }

    suspend fun readTime(): ClockTime? {
        return ClockTime.fromByteArray(peripheral.read(StopwatchCharacteristics.timeCharacteristic))
    }

    suspend fun readState(): Byte {
        return peripheral.read(StopwatchCharacteristics.stateCharacteristic)[0]
    }

    suspend fun writeState(newState: Byte) {
        // Uses a BLE write with response, so the peripheral acknowledges the new state.
        peripheral.write(StopwatchCharacteristics.stateCharacteristic, byteArrayOf(newState), WriteType.WithResponse)
    }
}
