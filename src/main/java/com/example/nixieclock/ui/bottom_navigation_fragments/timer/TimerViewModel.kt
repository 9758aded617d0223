/*
 * Connects a Bluetooth peripheral's timer to the UI through LiveData. Each displayed value merges
 * two inputs: the service's notification streams and the results of explicit reads, so whichever
 * arrives last is shown. Every read and write runs in its own viewModelScope coroutine. Each sets
 * the error flag to true on an exception and to false on success. startTimer validates the text,
 * parses it into a ClockTime, then issues the time write and the state change as separate
 * coroutines.
 */
package com.example.nixieclock.ui.bottom_navigation_fragments.timer

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.example.nixieclock.backend.datatransfer.ClockTime
import com.example.nixieclock.backend.service.TimerService
import com.norlenex.kable.Peripheral
import kotlinx.coroutines.launch

class TimerViewModel(peripheral: Peripheral) : ViewModel() {
    /**
     * Wire codes for the timer state: 0 is paused, 1 is running and 2 is delete. readState treats
     * any byte outside 0..2 as a communication error.
     */
    private val DELETE = 2.toByte()
    private val RUNNING = 1.toByte()
    private val PAUSED = 0.toByte()

    private val timerService: TimerService = TimerService(peripheral)

    /**
     * asLiveData collects the service flow only while this LiveData has an active observer.
     */
    private val timeFromNotifications = timerService.time.asLiveData()
    private val timeFromReading = MutableLiveData<ClockTime>()
    private val stateFromNotifications = timerService.timerState.asLiveData()
    private val stateFromReading = MutableLiveData<Byte>()

    private val _timeString = MediatorLiveData<String>()
    private val timerState = MediatorLiveData<Byte>()
    private val errorCommunicating = MutableLiveData(false)

    init {
        _timeString.addSource(timeFromNotifications) {
            // Zero-padded to two digits, so hour 1, minute 5, second 9 is shown as "01:05:09".
            _timeString.value = String.format("%02d:%02d:%02d", it.hour, it.minute, it.second)
        }

        _timeString.addSource(timeFromReading) {
            _timeString.value = String.format("%02d:%02d:%02d", it.hour, it.minute, it.second)
        }

        // Notifications and reads feed the same mediator, so a later notification replaces a
        // freshly read state, and the reverse.
        timerState.addSource(stateFromNotifications) {
            timerState.value = it
        }

        timerState.addSource(stateFromReading) {
            timerState.value = it
        }
    }

    val state: LiveData<Byte> get() {
        return timerState
    }

    val timeString: LiveData<String> get() {
        return _timeString
    }

    val timerError: LiveData<Boolean> get() {
        return errorCommunicating
    }

    fun readTime() {
        viewModelScope.launch {
            try {
                val newTime = timerService.readTime()
                timeFromReading.value = newTime
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    fun writeTime(time: ClockTime) {
        viewModelScope.launch {
            try {
                timerService.writeTime(time)
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    fun readState() {
        viewModelScope.launch {
            try {
                val newState = timerService.readState()
                // Bytes compare as signed values, so a read of 3 or of any negative byte sets the
                // error flag and leaves the shown state unchanged.
                if (newState < PAUSED || newState > DELETE) {
                    errorCommunicating.value = true
                    return@launch
                }

                stateFromReading.value = newState
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    fun changeTimerState(newState: Byte) {
        viewModelScope.launch {
            try {
                timerService.writeState(newState)
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    /**
     * Invalid text is only logged: nothing is written and the error flag is left as it was.
     */
    fun startTimer(text: CharSequence) {
        if (checkText(text)) {
            val time = parseText(text)
            Log.v("BLE", "Time is: $time")
            writeTime(time)
            changeTimerState(RUNNING)
        } else {
            Log.v("BLE", "Checking failed")
        }
    }

    fun resumeTimer() {
        changeTimerState(RUNNING)
    }

    fun pauseTimer() {
        changeTimerState(PAUSED)
    }

    fun deleteTimer() {
        changeTimerState(DELETE)
    }

    private fun parseText(text: CharSequence) : ClockTime {
        var hours: Int
        var minutes: Int
        var seconds: Int

        // The part count selects the fields from the right. For example, "1:30" splits into two
        // parts, giving 0 hours, 1 minute and 30 seconds.
        val splitTime = text.split(':')
        var time: ClockTime
        when(splitTime.size) {
            1 -> {
                hours = 0
                minutes = 0
                seconds = Integer.parseInt(splitTime[0])
                time = ClockTime(hours, minutes, seconds)
            }

            2 -> {
                hours = 0
                minutes = Integer.parseInt(splitTime[0])
                seconds = Integer.parseInt(splitTime[1])
                time = ClockTime(hours, minutes, seconds)
            }

            3 -> {
                hours = Integer.parseInt(splitTime[0])
                minutes = Integer.parseInt(splitTime[1])
                seconds = Integer.parseInt(splitTime[2])
                time = ClockTime(hours, minutes, seconds)
            }

            else -> {
                // More than three parts yields a zero time instead of throwing.
                time = ClockTime(0, 0, 0)
            }
        }

        return time
    }

    // Accepts "s", "m:s" or "h:m:s" with hours 0-23 and minutes/seconds 0-59
    private fun checkText(text: CharSequence): Boolean {
        Log.v("BLE", "checking text: $text")
        // Hours may appear only together with minutes, and each field takes one or two digits. So
        // "5:7" matches as minutes and seconds, "24:00:00" fails, and an empty string fails
        // because the seconds group needs a digit.
        val regex = "^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)\$"
        return Regex(regex).matches(text)
    }
}
