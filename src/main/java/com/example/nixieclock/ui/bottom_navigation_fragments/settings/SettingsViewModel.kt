package com.example.nixieclock.ui.bottom_navigation_fragments.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.nixieclock.backend.service.SettingsService
import com.norlenex.kable.Peripheral

import kotlinx.coroutines.launch

/**
 * Holds the clock's settings for the settings screen. Each read or write runs as its own coroutine
 * in viewModelScope, so it is cancelled when the ViewModel is cleared. Calls are not queued
 * against each other here.
 */
class SettingsViewModel(private val peripheral: Peripheral): ViewModel() {

    private val settingsService: SettingsService = SettingsService(peripheral)

    /**
     * These start unset, so observers get nothing until the first successful read. A failed read
     * leaves the last good value in place.
     */
    private val mutableBlinkingFrequency: MutableLiveData<Int> = MutableLiveData()
    private val mutableTimeInterval: MutableLiveData<Int> = MutableLiveData()
    private val mutableDateInterval: MutableLiveData<Int> = MutableLiveData()
    private val mutableAlarmRingLength: MutableLiveData<Int> = MutableLiveData()
    private val mutableTimerRingLength: MutableLiveData<Int> = MutableLiveData()
    private val mutableDateFormat: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * One flag is shared by every read and write, so the last call to finish decides its value. A
     * later success clears an earlier failure, even one for a different setting.
     */
    private val errorCommunicating: MutableLiveData<Boolean> = MutableLiveData(false)

    val blinkingFrequency: LiveData<Int>
        get() = mutableBlinkingFrequency

    val timeInterval: LiveData<Int>
        get() = mutableTimeInterval

    val dateInterval: LiveData<Int>
        get() = mutableDateInterval

    val alarmRingLength: LiveData<Int>
        get() = mutableAlarmRingLength

    val timerRingLength: LiveData<Int>
        get() = mutableTimerRingLength

    val dateFormat: LiveData<Boolean>
        get() = mutableDateFormat

    val settingsError: LiveData<Boolean>
        get() = errorCommunicating


    /**
     * Asynchronously gets the blinking dots frequency from the gatt server
     */
    fun readBlinkingFrequency() {
        // viewModelScope runs on the main dispatcher, which is why the LiveData below can be set
        // through value rather than postValue.
        viewModelScope.launch {
            try {
                // The LiveData is only assigned after the suspend call returns, so an exception
                // leaves the old value untouched.
                mutableBlinkingFrequency.value = settingsService.readBlinkingDotsInterval()
                errorCommunicating.value = false
            } catch (e: Exception) {
                // Any failure only raises the flag. Nothing is retried and the exception is not
                // passed on, so callers must observe settingsError.
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously writes the specified value to update the blinking dots frequency
     *
     * @param newFrequency New time between dot blinks
     */
    fun writeBlinkingFrequency(newFrequency: Int) {
        viewModelScope.launch {
            try {
                // A write does not update mutableBlinkingFrequency. Call readBlinkingFrequency
                // afterwards to show the stored value. A read launched right after is not
                // guaranteed to finish after this write.
                settingsService.writeBlinkingDotsInterval(newFrequency)
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously gets the time interval from the gatt server
     */
    fun readTimeInterval() {
        viewModelScope.launch {
            try {
                mutableTimeInterval.value = settingsService.readTimeShowInterval()
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously writes the specified value to update the time interval
     *
     * @param newInterval New time between shows of time
     */
    fun writeTimeInterval(newInterval: Int) {
        viewModelScope.launch {
            try {
                settingsService.writeTimeShowInterval(newInterval)
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously gets the date interval from the gatt server
     */
    fun readDateInterval() {
        viewModelScope.launch {
            try {
                mutableDateInterval.value = settingsService.readDateShowInterval()
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously writes the specified value to update the date interval
     *
     * @param newInterval New time between shows of date
     */
    fun writeDateInterval(newInterval: Int) {
        viewModelScope.launch {
            try {
                settingsService.writeDateShowInterval(newInterval)
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously gets the alarm ring length from the gatt server
     */
    fun readAlarmRingLength() {
        viewModelScope.launch {
            try {
                mutableAlarmRingLength.value = settingsService.readAlarmRingLength()
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously writes the specified value to update the alarm ring length
     *
     * @param newLength New alarm ring length
     */
    fun writeAlarmRingLength(newLength: Int) {
        viewModelScope.launch {
            try {
                settingsService.writeAlarmRingLength(newLength)
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously gets the timer ring length from the gatt server
     */
    fun readTimerRingLength() {
        viewModelScope.launch {
            try {
                mutableTimerRingLength.value = settingsService.readTimerRingLength()
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously writes the specified value to update the timer ring length
     *
     * @param newLength New timer ring length
     */
    fun writeTimerRingLength(newLength: Int) {
        viewModelScope.launch {
            try {
                settingsService.writeTimerRingerLength(newLength)
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously reads the date format from the gatt server
     */
    fun readDateFormat() {
        viewModelScope.launch {
            try {
                // true means the American date format, matching the argument to writeDateFormat.
                mutableDateFormat.value = settingsService.readDateFormat()
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Asynchronously writes the specified value to update the date format
     *
     * @param isAmerican State of whether the format is american or not
     */
    fun writeDateFormat(isAmerican: Boolean) {
        viewModelScope.launch {
            try {
                settingsService.writeDateFormat(isAmerican)
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }
}
