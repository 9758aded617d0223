/*
 * Shows a stopwatch kept on a BLE peripheral as LiveData for the UI. Time and state each come from
 * two sources: values the service pushes through its flows, and values fetched on request by
 * readTime and readState. A MediatorLiveData merges each pair, so the UI sees whichever source
 * changed last. Every write or read runs in viewModelScope and sets the shared error flag: true on
 * an exception, false on success.
 */
package com.example.nixieclock.ui.bottom_navigation_fragments.stopwatch

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.example.nixieclock.backend.datatransfer.ClockTime
import com.example.nixieclock.backend.service.StopwatchService
import com.norlenex.kable.Peripheral
import kotlinx.coroutines.launch

class StopwatchViewModel(peripheral: Peripheral) : ViewModel() {
    private val stopwatchService: StopwatchService = StopwatchService(peripheral)

    /**
     * asLiveData collects the service flow only while this LiveData has an active observer.
     */
    private val timeFromNotifications = stopwatchService.time.asLiveData()
    private val timeFromReading = MutableLiveData<ClockTime>()
    private val stateFromNotifications = stopwatchService.stopwatchState.asLiveData()
    private val stateFromReading = MutableLiveData<Byte>()

    /**
     * Both sources format the same way, so a ClockTime with hour 1, minute 5 and second 9 becomes
     * "01:05:09" whichever source delivered it.
     */
    private val _timeString = MediatorLiveData<String>().apply {
        addSource(timeFromNotifications) { time ->
            value = String.format("%02d:%02d:%02d", time.hour, time.minute, time.second)
        }
        addSource(timeFromReading) { time ->
            value = String.format("%02d:%02d:%02d", time.hour, time.minute, time.second)
        }
    }

    /**
     * Pushed and read states share this one output, so the most recent update from either source
     * wins.
     */
    private val _stopwatchState = MediatorLiveData<Byte>().apply {
        addSource(stateFromNotifications) { state ->
            value = state
        }
        addSource(stateFromReading) { state ->
            value = state
        }
    }

    // We use this to change the state, if there is an error
    private val errorCommunicating = MutableLiveData<Boolean>(false)

    public val timeString: LiveData<String>
        get() = _timeString

    public val stopwatchState: LiveData<Byte>
        get() = _stopwatchState

    public val stopwatchError: LiveData<Boolean>
        get() = errorCommunicating

    // Stopwatch states: 0 = pause, 1 = start, 2 = reset
    fun startStopwatch() {
        changeStopwatchState(1)
    }
    fun pauseStopwatch() {
        changeStopwatchState(0)
    }
    fun resetStopwatch() {
        changeStopwatchState(2)
    }

    public fun changeStopwatchState(newState: Byte) {
        // An out-of-range value is only logged here; nothing returns early.
        if (newState < 0 || newState > 2) {
            Log.v("BLE", "Invalid stopwatch state")
        }
        viewModelScope.launch {
            try {
                stopwatchService.writeState(newState)
                // Each later successful call sets this back to false, so the error flag shows only
                // the most recent outcome.
                errorCommunicating.value = false // We were succesful
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    public fun readState() {
        viewModelScope.launch {
            try {
                val newState = stopwatchService.readState()
                // A read value outside 0..2 counts as a communication error and leaves the last
                // shown state unchanged.
                if (newState < 0 || newState > 2) {
                    errorCommunicating.value = true
                    return@launch
                }
                stateFromReading.value = newState

                errorCommunicating.value = false // We were succesful
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    public fun readTime() {
        viewModelScope.launch {
            try {
                val newTime = stopwatchService.readTime()
                // This also triggers _timeString, which replaces any time pushed earlier by the
                // service.
                timeFromReading.value = newTime

                errorCommunicating.value = false // We were succesful
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }
}
