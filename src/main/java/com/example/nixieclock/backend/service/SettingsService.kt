/*
 * Reads and writes clock settings that are stored as characteristics on a connected peripheral.
 * Each read fetches one characteristic's bytes and converts them with the toInt or toBool
 * extension. Each write converts the value with toByteArray and writes it with a response. The
 * reader and writer of a setting use the same characteristic, so a round trip goes through
 * toByteArray and then toInt or toBool. The class keeps no state beyond the wrapped peripheral,
 * and its calls need no set order.
 */
package com.example.nixieclock.backend.service

import com.example.nixieclock.backend.characteristics.SettingsCharacteristics
import com.example.nixieclock.backend.extensions.toBool
import com.example.nixieclock.backend.extensions.toByteArray
import com.example.nixieclock.backend.extensions.toInt
import com.norlenex.kable.Peripheral
import com.norlenex.kable.WriteType

/**
 * Delegating Peripheral to the wrapped instance lets callers use this service anywhere a
 * Peripheral is expected, alongside the setting accessors.
 */
class SettingsService(private val peripheral: Peripheral) : Peripheral by peripheral {
    suspend fun readBlinkingDotsInterval(): Int {
        val interval = peripheral.read(SettingsCharacteristics.doubleDotsFrequencyCharacteristic)
        return interval.toInt()
    }

    /**
     * WithResponse makes the write suspend until the peripheral acknowledges it, as it does for
     * every writer here.
     */
    suspend fun writeBlinkingDotsInterval(interval: Int) {
        val data = interval.toByteArray()
        peripheral.write(
            SettingsCharacteristics.doubleDotsFrequencyCharacteristic,
            data,
            WriteType.WithResponse
        )
    }

    suspend fun readTimeShowInterval(): Int {
        val interval = peripheral.read(SettingsCharacteristics.timeShowLengthCharacteristic)
        return interval.toInt()
    }

    suspend fun writeTimeShowInterval(interval: Int) {
        val data = interval.toByteArray()
        peripheral.write(
            SettingsCharacteristics.timeShowLengthCharacteristic,
            data,
            WriteType.WithResponse
        )
    }

    suspend fun readDateShowInterval(): Int {
        val interval = peripheral.read(SettingsCharacteristics.dateShowLengthCharacteristic)
        return interval.toInt()
    }

    suspend fun writeDateShowInterval(interval: Int) {
        val data = interval.toByteArray()
        peripheral.write(
            SettingsCharacteristics.dateShowLengthCharacteristic,
            data,
            WriteType.WithResponse
        )
    }

    suspend fun readAlarmRingLength(): Int {
        val interval = peripheral.read(SettingsCharacteristics.alarmRingLengthCharacteristic)
        return interval.toInt()
    }

    suspend fun writeAlarmRingLength(interval: Int) {
        val data = interval.toByteArray()
        peripheral.write(
            SettingsCharacteristics.alarmRingLengthCharacteristic,
            data,
            WriteType.WithResponse
        )
    }

    suspend fun readTimerRingLength(): Int {
        val interval = peripheral.read(SettingsCharacteristics.timerRingLengthCharacteristic)
        return interval.toInt()
    }

    /**
     * Pairs with readTimerRingLength, since both go through timerRingLengthCharacteristic.
     */
    suspend fun writeTimerRingerLength(interval: Int) {
        val data = interval.toByteArray()
        peripheral.write(
            SettingsCharacteristics.timerRingLengthCharacteristic,
            data,
            WriteType.WithResponse
        )
    }

    /**
     * The result is whatever toBool gives for the characteristic's bytes, and writeDateFormat
     * stores the same flag.
     */
    suspend fun readDateFormat(): Boolean {
        val isAmerican = peripheral.read(SettingsCharacteristics.dateFormatCharacteristic)
        return isAmerican.toBool()
    }

    suspend fun writeDateFormat(isAmerican: Boolean) {
        val data = isAmerican.toByteArray()
        peripheral.write(
            SettingsCharacteristics.dateFormatCharacteristic,
            data,
            WriteType.WithResponse
        )
    }
}
