/*
 * Keeps the times and on/off states of ten alarm slots, numbered 0 to 9, and reads and writes them
 * through an AlarmService built on the given peripheral. Each public method starts a coroutine in
 * viewModelScope, calls the service, changes one entry of an in-memory array and republishes the
 * array through LiveData for the UI. Any exception in a step sets the error flag, and a successful
 * step clears it. Each write is followed by a fresh read of the same slot, so the shown value
 * comes from the device.
 */
package com.example.nixieclock.ui.bottom_navigation_fragments.alarm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.nixieclock.backend.datatransfer.ClockTime
import com.example.nixieclock.backend.service.AlarmService
import com.norlenex.kable.Peripheral

import kotlinx.coroutines.launch

class AlarmViewModel(peripheral: Peripheral) : ViewModel() {

    private val alarmService = AlarmService(peripheral)


    /**
     * States as read from the device, one per slot index, all false until read.
     */
    private val statesFromReading = MutableLiveData<Array<Boolean>>(Array(10) { false })
    /**
     * One "HH:MM" string per slot index, empty until read.
     */
    private val _timeStrings = MutableLiveData<Array<String>>(Array(10) { "" })

    private val _alarmStates = MediatorLiveData<Array<Boolean>>()
    private val errorCommunicating = MutableLiveData(false)

    init {
        // Passes each new states array on unchanged to observers of alarmStates.
        _alarmStates.addSource(statesFromReading, {
            _alarmStates.value = it
        })
    }

    val timeStrings: LiveData<Array<String>>
        get() = _timeStrings

    val alarmStates: LiveData<Array<Boolean>>
        get() = _alarmStates

    val alarmError: LiveData<Boolean>
        get() = errorCommunicating


    fun readTimes() {
        viewModelScope.launch {
            // Slots are read one after another, and a failing slot does not stop the rest, so the
            // final flag value reflects the last slot.
            for (i in 0..9) {
                try {
                    val newTime = alarmService.readTime(i)
                    // For example, hour 7 and minute 5 give "07:05".
                    val newTimeString = "%02d:%02d".format(newTime.hour, newTime.minute)
                    val timeList = _timeStrings.value
                    if (timeList != null) {
                        timeList[i] = newTimeString
                    }
                    // The array was changed in place, so setting it again is what makes observers
                    // get notified.
                    _timeStrings.value = timeList
                    errorCommunicating.value = false
                } catch (ex: Exception) {
                    errorCommunicating.value = true
                }


            }
        }
    }

    fun readStates() {
        viewModelScope.launch {
            for (i in 0..9) {
                try {
                    val newState = alarmService.readState(i)
                    val stateList = statesFromReading.value
                    if (stateList != null) {
                        stateList[i] = newState
                    }
                    statesFromReading.value = stateList
                    errorCommunicating.value = false
                } catch (ex: Exception) {
                    errorCommunicating.value = true
                }

            }
        }
    }

    fun readState(stateId: Int) {
        viewModelScope.launch {
            try {
                val newState = alarmService.readState(stateId)
                val stateList = statesFromReading.value
                if (stateList != null) {
                    // An id outside 0..9 throws here inside the try, so it only sets the error
                    // flag.
                    stateList[stateId] = newState
                }
                statesFromReading.value = stateList

                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }

        }
    }

    fun readTime(timeId: Int) {
        viewModelScope.launch {
            try {
                val newTime = alarmService.readTime(timeId)
                val newTimeString = "%02d:%02d".format(newTime.hour, newTime.minute)
                val timeList = _timeStrings.value
                if (timeList != null) {
                    timeList[timeId] = newTimeString
                }
                _timeStrings.value = timeList
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true

            }

        }
    }

    fun writeState(id: Int, newState: Boolean) {
        viewModelScope.launch {
            try {
                alarmService.writeState(id, newState)
                // readState launches its own coroutine, so this returns before the re-read ends,
                // and that read sets the flag on its own.
                readState(id)
                errorCommunicating.value = false
            } catch (ex: Exception) {
                errorCommunicating.value = true
            }

        }
    }

    fun writeTime(id: Int, newTime: ClockTime) {
        viewModelScope.launch {
            try {
                alarmService.writeTime(id, newTime)
                // As in writeState, the re-read runs separately and sets the flag itself.
                readTime(id)
                errorCommunicating.value = false
            } catch (ex: Exception) {
                errorCommunicating.value = true
            }
        }
    }
}
