/*
 * Reads, writes and observes the clock's time through one status characteristic on a wrapped
 * peripheral, converting between raw bytes and ClockDate in both directions; every other
 * Peripheral member is delegated unchanged.
 */
package com.example.nixieclock.backend.service

import com.example.nixieclock.backend.characteristics.StatusCharacteristics
import com.example.nixieclock.backend.datatransfer.ClockDate
import com.norlenex.kable.Peripheral
import com.norlenex.kable.WriteType
import java.io.IOException
import kotlinx.coroutines.flow.map

class StatusService(private val peripheral: Peripheral) : Peripheral by peripheral {
    /**
     * Each notification's bytes are decoded separately as they arrive.
     */
    val timeDate = peripheral.observe(StatusCharacteristics.timeCharacteristic)
        .map { ClockDate.fromByteArray(it) }

    @Throws(IOException::class)
    suspend fun readTimeDate(): ClockDate {
        val time = peripheral.read(StatusCharacteristics.timeCharacteristic)
        return ClockDate.fromByteArray(time)
    }

    @Throws(IOException::class)
    suspend fun writeTimeDate(time: ClockDate) {
        // WithResponse makes the write wait for the peripheral's acknowledgement.
        peripheral.write(StatusCharacteristics.timeCharacteristic, time.asByteArray(), WriteType.WithResponse)
    }
}
