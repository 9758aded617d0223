/*
 * Keeps the clock's date and time and a communication-error flag, and talks to the peripheral
 * through a StatusService built on it. Times come either from the service's timeDate flow or from
 * explicit reads in readTime. Both feed one MediatorLiveData, exposed as timeString. Writes go
 * through writeCustomTime, which writeSyncedTime and getTimeFromNTP reuse after turning the phone
 * clock or an NTP reply into a ClockDate. Each service read or write sets statusError to true on
 * an exception and to false on success.
 */
package com.example.nixieclock.ui.bottom_navigation_fragments.status

import android.annotation.SuppressLint
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.example.nixieclock.backend.NTP.SNTPClient
import com.example.nixieclock.backend.datatransfer.ClockDate
import com.example.nixieclock.backend.service.StatusService
import com.norlenex.kable.Peripheral
import com.norlenex.kable.State
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class StatusViewModel(private val peripheral: Peripheral) : ViewModel() {

    private val statusService = StatusService(peripheral)
    private val timeDateFromNotifications: LiveData<ClockDate> = statusService.timeDate.asLiveData()
    private val timeDateFromReading : MutableLiveData<ClockDate> = MutableLiveData()
    /**
     * Merges both time sources, and each source callback copies its value straight through, so
     * observers see whichever value arrived most recently.
     */
    private val timeStringMediator: MediatorLiveData<ClockDate> = MediatorLiveData()
    /**
     * Starts false, so no error is reported before any exchange has happened.
     */
    private val errorCommunicating = MutableLiveData(false)

    init {
        timeStringMediator.addSource(this.timeDateFromNotifications) { value ->
            timeStringMediator.value = value
        }
        timeStringMediator.addSource(this.timeDateFromReading) { value ->
            timeStringMediator.value = value
        }
    }

    val timeString: LiveData<ClockDate> get() = timeStringMediator
    val statusError: LiveData<Boolean> get() = errorCommunicating

    fun readTime() {
        viewModelScope.launch {
            // Collecting the state flow does not end on its own, so the 3000 ms timeout is what
            // ends this coroutine. Within that window, every Connected emission triggers a fresh
            // read.
            withTimeoutOrNull(3000) {
                peripheral.state.collect { state ->
                    if (state == State.Connected) {
                        Log.v("BLE", "reading time characteristic")
                        try {
                            // Setting value directly is allowed here because viewModelScope runs
                            // on the main thread.
                            timeDateFromReading.value = statusService.readTimeDate()
                            errorCommunicating.value = false;
                        } catch (e: Exception) {
                            errorCommunicating.value = true
                        }
                    }
                }
            }
        }
    }

    fun writeCustomTime(time: ClockDate) {
        viewModelScope.launch {
            try {
                statusService.writeTimeDate(time)
                errorCommunicating.value = false
            } catch (e: Exception) {
                errorCommunicating.value = true
            }
        }
    }

    fun writeSyncedTime() {
        val time = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so March reads as 2 and is sent as 3. HOUR_OF_DAY gives 0
        // to 23.
        val timeToWrite = ClockDate(
            time[Calendar.YEAR],
            time[Calendar.MONTH] + 1,
            time[Calendar.DAY_OF_MONTH],
            time[Calendar.HOUR_OF_DAY],
            time[Calendar.MINUTE],
            time[Calendar.SECOND]
        )
        Log.i(
            "BLE", "${time[Calendar.YEAR]},${time[Calendar.MONTH]},${time[Calendar.DAY_OF_MONTH]}," +
                    "${time[Calendar.HOUR_OF_DAY]},${time[Calendar.MINUTE]},${time[Calendar.SECOND]},"
        )
        writeCustomTime(timeToWrite)
    }

    @SuppressLint("SimpleDateFormat")
    fun getTimeFromNTP() {
        // The device's default zone is passed to the client for the reply.
        val tz: TimeZone = Calendar.getInstance().timeZone

        SNTPClient.getDate(tz, object : SNTPClient.Listener {
            override fun onTimeReceived(rawDate: String) {
                Log.e("SntpClient", rawDate)
                // parse throws ParseException when the text does not match the pattern, and the !!
                // below throws if parse returns null. Neither is caught in this callback.
                val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(rawDate)
                // Going back through Calendar expresses the parsed instant in the device's default
                // time zone before its fields are read.
                val timeStruct = Calendar.getInstance()
                timeStruct.time = time!!
                val timeToWrite = ClockDate(
                    timeStruct[Calendar.YEAR],
                    timeStruct[Calendar.MONTH] + 1,
                    timeStruct[Calendar.DAY_OF_MONTH],
                    timeStruct[Calendar.HOUR_OF_DAY],
                    timeStruct[Calendar.MINUTE],
                    timeStruct[Calendar.SECOND]
                )
                writeCustomTime(timeToWrite)
            }

            override fun onError(ex: Exception) {
                // Failures here are only logged, and statusError is left unchanged.
                Log.e("SntpClient", ex.toString())
            }
        })
    }


}
