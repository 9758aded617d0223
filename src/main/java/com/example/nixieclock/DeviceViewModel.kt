/*
 * Connects to a single nixie clock over BLE and reports whether it is usable. createDevice builds
 * a peripheral from a scan advertisement and starts connect. Once the link is up, connect passes
 * the discovered services to isStructureCorrect. Only a full match leads to Connected on isReady;
 * anything else disconnects and emits Disconnected. The state getter merges that verdict with the
 * peripheral's own disconnections, so collectors see Connected only after validation.
 * makeSureDeviceIsDisconnected tears the link down and resets the published state.
 */
package com.example.nixieclock

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.nixieclock.backend.characteristics.AlarmCharacteristics
import com.example.nixieclock.backend.characteristics.SettingsCharacteristics
import com.example.nixieclock.backend.characteristics.StatusCharacteristics
import com.example.nixieclock.backend.characteristics.StopwatchCharacteristics
import com.example.nixieclock.backend.characteristics.TimerCharacteristics
import com.norlenex.kable.Advertisement
import com.norlenex.kable.ConnectionLostException
import com.norlenex.kable.DiscoveredService
import com.norlenex.kable.Peripheral
import com.norlenex.kable.State
import com.norlenex.kable.peripheral
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.merge

class DeviceViewModel : ViewModel() {

    /**
     * Null until createDevice runs; connect, disconnect, makeSureDeviceIsDisconnected and the
     * state getter all do nothing with the peripheral while it is null.
     */
    var peripheral: Peripheral? = null
    private val connectionAttempt = AtomicInteger()


    /**
     * With replay 1 and DROP_OLDEST, emit never suspends, and a collector that subscribes late
     * still gets the latest Connected or Disconnected verdict at once.
     */
    private val isReady = MutableSharedFlow<State>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * This is evaluated on each access, so once a peripheral is set its disconnections reach
     * collectors; Connected still comes only from isReady, after the services are checked.
     */
    val state: Flow<State> get() = if (peripheral == null) isReady
    else merge(peripheral!!.state.filterIsInstance<State.Disconnected>(), isReady).distinctUntilChanged()

    fun createDevice(advertisement: Advertisement) {
        peripheral = viewModelScope.peripheral(advertisement)
        Log.v("BLE", "Peripheral is assigned to deviceVM")
        // The attempt runs in viewModelScope, so it outlives the calling screen and is cancelled
        // only when the ViewModel is cleared.
        connect(viewModelScope)
    }


    /**
     * Returns right after launching the coroutine, so the outcome arrives later only through
     * isReady. That is why the last log line only says the device should be connected.
     */
    private fun connect(scope: CoroutineScope) {
        connectionAttempt.incrementAndGet()
        Log.v("BLE", "connect")
        if (peripheral == null) return
        scope.launch {
            try {

                peripheral?.connect()
                // Services are read only after connect has returned, and a null list is treated
                // the same as a structure mismatch.
                val services = peripheral?.services
                // A device without the clock's services is let go, as after a lost connection.
                if (services == null || !isStructureCorrect(services)) {
                    Log.e( "BLE", "Error in checking services" )
                    // disconnect launches its own child coroutine, so Disconnected is emitted here
                    // without waiting for the link to actually close.
                    disconnect(this)
                    isReady.emit(State.Disconnected())
                    return@launch
                }
                Log.v("BLE", "Services ok")
                isReady.emit(State.Connected)

            } catch (e: ConnectionLostException) {
                // A connection lost during connect or service discovery ends the same way as a
                // failed check: a disconnect request followed by Disconnected on isReady.
                disconnect(this)
                isReady.emit(State.Disconnected())
                Log.e("BLE", "Connection failed")
            }
        }
        Log.v("BLE", "Device should be connected")
    }

    /**
     * The job is launched into the caller's scope, so a scope that waits for its children, as
     * withTimeoutOrNull does, also waits for this disconnect.
     */
    private fun disconnect(scope: CoroutineScope) {
        scope.launch {
            Log.v("BLE", "Device disconnected")
            peripheral?.disconnect()
        }

    }

    fun makeSureDeviceIsDisconnected() {
        if (peripheral != null) {
            viewModelScope.launch {
                // Because disconnect launches into this timeout scope, the block waits for the
                // disconnect to finish, or cancels it after 2000 ms. In either case, Disconnected
                // is emitted on the next line.
                withTimeoutOrNull(2000) {
                    Log.v("BLE", "Disconnecting if some device is connected")
                    disconnect(this)
                }
                isReady.emit(State.Disconnected())
            }
        }
    }

}

/**
 * Returns true only if every service UUID in the list below is present and each of those services
 * carries its required characteristics. The first missing piece returns false.
 */
internal fun isStructureCorrect(services: List<DiscoveredService>): Boolean {
    // Check if service structure is correct
    if (!(services.map { it.serviceUuid }.containsAll(listOf(
            AlarmCharacteristics.timeCharacteristic(1).serviceUuid,
            AlarmCharacteristics.timeCharacteristic(2).serviceUuid,
            AlarmCharacteristics.timeCharacteristic(3).serviceUuid,
            AlarmCharacteristics.timeCharacteristic(4).serviceUuid,
            AlarmCharacteristics.timeCharacteristic(5).serviceUuid,
            AlarmCharacteristics.timeCharacteristic(6).serviceUuid,
            AlarmCharacteristics.timeCharacteristic(7).serviceUuid,
            AlarmCharacteristics.timeCharacteristic(8).serviceUuid,
            AlarmCharacteristics.timeCharacteristic(9).serviceUuid,
            AlarmCharacteristics.timeCharacteristic(10).serviceUuid,
            StatusCharacteristics.timeCharacteristic.serviceUuid,
            SettingsCharacteristics.dateFormatCharacteristic.serviceUuid,
            StopwatchCharacteristics.stateCharacteristic.serviceUuid,
            TimerCharacteristics.stateCharacteristic.serviceUuid
            )))
    ) {
        return false
    }

    // Each service is picked as the first one with a matching UUID, so any later duplicate with
    // the same UUID is never examined.
    val clockService = services.first { it.serviceUuid == StatusCharacteristics.timeCharacteristic.serviceUuid }
    val stopwatchService = services.first { it.serviceUuid == StopwatchCharacteristics.timeCharacteristic.serviceUuid }
    val timerService = services.first { it.serviceUuid == TimerCharacteristics.timeCharacteristic.serviceUuid }
    val settingsService = services.first { it.serviceUuid == SettingsCharacteristics.dateFormatCharacteristic.serviceUuid }
    val alarmServices = listOf(
        services.first { it.serviceUuid == AlarmCharacteristics.timeCharacteristic(1).serviceUuid },
        services.first { it.serviceUuid == AlarmCharacteristics.timeCharacteristic(2).serviceUuid },
        services.first { it.serviceUuid == AlarmCharacteristics.timeCharacteristic(3).serviceUuid },
        services.first { it.serviceUuid == AlarmCharacteristics.timeCharacteristic(4).serviceUuid },
        services.first { it.serviceUuid == AlarmCharacteristics.timeCharacteristic(5).serviceUuid },
        services.first { it.serviceUuid == AlarmCharacteristics.timeCharacteristic(6).serviceUuid },
        services.first { it.serviceUuid == AlarmCharacteristics.timeCharacteristic(7).serviceUuid },
        services.first { it.serviceUuid == AlarmCharacteristics.timeCharacteristic(8).serviceUuid },
        services.first { it.serviceUuid == AlarmCharacteristics.timeCharacteristic(9).serviceUuid },
        services.first { it.serviceUuid == AlarmCharacteristics.timeCharacteristic(10).serviceUuid }
    )

    // Check status service characteristics
    if (!(clockService.characteristics.map { it.characteristicUuid }.contains(
            StatusCharacteristics.timeCharacteristic.characteristicUuid
        ))
    ) {
        return false
    }

    // Check stopwatch characteristics
    if (!(stopwatchService.characteristics.map { it.characteristicUuid }.containsAll(listOf(
            StopwatchCharacteristics.stateCharacteristic.characteristicUuid,
            StopwatchCharacteristics.timeCharacteristic.characteristicUuid
        )))
    ) {
        return false
    }

    // Check timer characteristics
    if (!(timerService.characteristics.map { it.characteristicUuid }.containsAll(listOf(
            TimerCharacteristics.stateCharacteristic.characteristicUuid,
            TimerCharacteristics.timeCharacteristic.characteristicUuid,
            TimerCharacteristics.setTimeCharacteristic.characteristicUuid
        )))
    ) {
        return false
    }

    // Check settings characteristics
    if (!(settingsService.characteristics.map { it.characteristicUuid }.containsAll(listOf(
            SettingsCharacteristics.dateFormatCharacteristic.characteristicUuid,
            SettingsCharacteristics.timerRingLengthCharacteristic.characteristicUuid,
            SettingsCharacteristics.alarmRingLengthCharacteristic.characteristicUuid,
            SettingsCharacteristics.dateShowLengthCharacteristic.characteristicUuid,
            SettingsCharacteristics.timeShowLengthCharacteristic.characteristicUuid,
            SettingsCharacteristics.doubleDotsFrequencyCharacteristic.characteristicUuid
        )))
    ) {
        // For example, a device whose settings service has every listed characteristic except the
        // double-dots frequency one fails here. connect then requests a disconnect and emits
        // Disconnected.
        return false
    }

    // Check each alarm service
    alarmServices.forEachIndexed { i, it ->
        if (!it.characteristics.map { it2 -> it2.characteristicUuid }.containsAll(listOf(
                AlarmCharacteristics.stateCharacteristic(i).characteristicUuid,
                AlarmCharacteristics.timeCharacteristic(i).characteristicUuid
            ))
        ) {
            // A single alarm service lacking either characteristic rejects the whole device. The
            // loop index i selects which pair of UUIDs AlarmCharacteristics supplies for
            // comparison.
            return false
        }
    }

    // Reached only when all the checks above have passed, and connect then emits Connected.
    return true
}
