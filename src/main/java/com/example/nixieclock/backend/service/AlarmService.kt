/*
 * Wraps a Bluetooth LE peripheral to read and write alarm settings. It also implements Peripheral
 * itself by forwarding each interface member to the wrapped instance. Alarm methods take alarmId
 * and address the characteristic numbered alarmId + 1. Times use ClockDate's 7-byte layout with
 * the date bytes zeroed, and states use a single byte.
 */
package com.example.nixieclock.backend.service

import android.util.Log
import com.example.nixieclock.backend.characteristics.AlarmCharacteristics
import com.example.nixieclock.backend.datatransfer.ClockDate
import com.example.nixieclock.backend.datatransfer.ClockTime
import com.example.nixieclock.backend.extensions.toByteArray
import com.norlenex.kable.Characteristic
import com.norlenex.kable.Descriptor
import com.norlenex.kable.DiscoveredService
import com.norlenex.kable.Peripheral
import com.norlenex.kable.State
import com.norlenex.kable.WriteType
import kotlinx.coroutines.flow.Flow

class AlarmService(private val peripheral: Peripheral) : Peripheral {
    suspend fun readTime(alarmId: Int): ClockTime {
        // The reply is parsed as a full ClockDate, so fewer than seven bytes throws
        // IllegalArgumentException; the date part is discarded.
        val readTime = peripheral.read(AlarmCharacteristics.timeCharacteristic(alarmId+1))
        val date = ClockDate.fromByteArray(readTime)
        return ClockTime(date.hour, date.minute, date.second)
    }


    suspend fun readState(alarmId: Int): Boolean {
        val readState = peripheral.read(AlarmCharacteristics.stateCharacteristic(alarmId+1))

        /*
    * 0 - Turned Off
    * 1 - Turned On
    * */

        when {
            // An empty reply counts as off rather than failing, and any nonzero first byte counts
            // as on.
            readState.isEmpty() -> {
                return false
            }
            readState[0] == 0x0.toByte() -> {
                return false
            }
            else -> {
                return true
            }
        }
    }

    suspend fun writeTime(alarmId: Int, time: ClockTime) {
        // A zero year, month and day make the first four payload bytes zero, so 7:30:00 sends
        // 0,0,0,0,7,30,0.
        val data = ClockDate(0, 0, 0,
            time.hour, time.minute, time.second).asByteArray()
        peripheral.write(AlarmCharacteristics.timeCharacteristic(alarmId+1),
            data,
            WriteType.WithResponse)
        // Logs the service and characteristic UUIDs only after the write returns.
        Log.i("BLE", "Wrote time to ${AlarmCharacteristics.timeCharacteristic(alarmId + 1).serviceUuid}: ${AlarmCharacteristics.timeCharacteristic(alarmId+1).characteristicUuid}")
    }

    suspend fun writeState(alarmId: Int, newState: Boolean) {
        // Encodes the state as one byte, 1 for on and 0 for off, which readState reads back.
        val data = newState.toByteArray()
        peripheral.write(AlarmCharacteristics.stateCharacteristic(alarmId + 1), data, WriteType.WithResponse)
    }

    /**
     * The remaining members simply forward, so connection, state, observation and raw reads and
     * writes all act on the same device the alarm methods use.
     */
    override suspend fun connect() {
        peripheral.connect()
    }

    override suspend fun disconnect() {
        peripheral.disconnect()
    }

    override val services: List<DiscoveredService>?
        get() = peripheral.services

    override val state: Flow<State>
        get() = peripheral.state

    override fun observe(characteristic: Characteristic): Flow<ByteArray> {
        return peripheral.observe(characteristic)
    }

    override suspend fun read(characteristic: Characteristic): ByteArray {
        return peripheral.read(characteristic)
    }

    override suspend fun read(descriptor: Descriptor): ByteArray {
        return peripheral.read(descriptor)
    }

    override suspend fun rssi(): Int {
        return peripheral.rssi()
    }

    override suspend fun write(
        characteristic: Characteristic,
        data: ByteArray,
        writeType: WriteType
    ) {
        peripheral.write(characteristic, data, writeType)
    }

    override suspend fun write(
        descriptor: Descriptor,
        data: ByteArray
    ) {
        peripheral.write(descriptor, data)
    }


}
