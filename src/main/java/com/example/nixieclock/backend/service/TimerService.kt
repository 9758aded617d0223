/*
 * Wraps a peripheral to expose a timer's clock time and state as typed flows, reads and writes,
 * while forwarding every Peripheral member unchanged to the wrapped instance. Time values are
 * decoded with ClockTime.fromByteArray and encoded with asByteArray. State travels as a single
 * byte.
 */
package com.example.nixieclock.backend.service

import com.example.nixieclock.backend.characteristics.TimerCharacteristics
import com.example.nixieclock.backend.datatransfer.ClockTime
import com.norlenex.kable.Characteristic
import com.norlenex.kable.Descriptor
import com.norlenex.kable.DiscoveredService
import com.norlenex.kable.Peripheral
import com.norlenex.kable.State
import com.norlenex.kable.WriteType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Because it implements Peripheral by delegation, a TimerService can be passed anywhere a
 * Peripheral is expected.
 */
class TimerService(private val peripheral: Peripheral) : Peripheral {

    /**
     * Every value received from the time characteristic is decoded into a ClockTime.
     */
    val time: Flow<ClockTime> =
        peripheral.observe(TimerCharacteristics.timeCharacteristic).map {
            ClockTime.fromByteArray(it)
        }

    // The timer state is carried in the first byte of the characteristic value
    val timerState: Flow<Byte> = peripheral.observe(TimerCharacteristics.stateCharacteristic).map {
        it[0] }

    /**
     * A one-shot read of the same characteristic that time observes.
     */
    suspend fun readTime(): ClockTime = peripheral.read(TimerCharacteristics.timeCharacteristic).let {
        ClockTime.fromByteArray(it)
    }

    /**
     * An empty read result makes it[0] throw an index exception.
     */
    suspend fun readState(): Byte =
        peripheral.read(TimerCharacteristics.stateCharacteristic).let { it[0] }

    suspend fun writeState(newState: Byte) {
        // Sends the byte as a one-element array, using a write with response.
        peripheral.write(TimerCharacteristics.stateCharacteristic, byteArrayOf(newState), WriteType.WithResponse)
    }

    suspend fun writeTime(time: ClockTime) {
        // Writes go to setTimeCharacteristic, not the timeCharacteristic that readTime and time
        // use.
        peripheral.write(TimerCharacteristics.setTimeCharacteristic, time.asByteArray(), WriteType.WithResponse)
    }


    override suspend fun connect() = peripheral.connect()

    override suspend fun disconnect() = peripheral.disconnect()

    override val services: List<DiscoveredService>?
        get() = peripheral.services
    override val state: Flow<State>
        get() = peripheral.state

    override fun observe(characteristic: Characteristic): Flow<ByteArray> = peripheral.observe(characteristic)

    override suspend fun read(characteristic: Characteristic): ByteArray = peripheral.read(characteristic)

    override suspend fun read(descriptor: Descriptor): ByteArray = peripheral.read(descriptor)

    override suspend fun rssi(): Int = peripheral.rssi()

    override suspend fun write(
        characteristic: Characteristic,
        data: ByteArray,
        writeType: WriteType
    ) = peripheral.write(characteristic, data, writeType)

    override suspend fun write(descriptor: Descriptor, data: ByteArray) = peripheral.write(descriptor, data)
}
