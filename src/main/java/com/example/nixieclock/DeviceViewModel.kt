package com.example.nixieclock

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norlenex.kable.Advertisement
import com.norlenex.kable.ConnectionLostException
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
import kotlinx.coroutines.flow.merge

class DeviceViewModel : ViewModel() {

    var peripheral: Peripheral? = null
    private val connectionAttempt = AtomicInteger()


    /**
     * With one replayed value, a collector that subscribes late still gets the latest state, and
     * dropping the oldest value means emit never suspends.
     */
    private val isReady = MutableSharedFlow<State>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * This is evaluated once, when the view model is built and peripheral is still null, so
     * collectors see only what isReady emits.
     */
    val state: Flow<State> = if (peripheral == null) isReady
    else merge(peripheral!!.state, isReady).distinctUntilChanged()

    fun createDevice(advertisement: Advertisement) {
        // The peripheral is tied to viewModelScope, so it is cancelled when the view model is
        // cleared.
        peripheral = viewModelScope.peripheral(advertisement)
        Log.v("BLE", "Peripheral is assigned to deviceVM")
        connect(viewModelScope)
    }


    private fun connect(scope: CoroutineScope) {
        connectionAttempt.incrementAndGet()
        Log.v("BLE", "connect")
        if (peripheral == null) return
        scope.launch {
            try {

                peripheral?.connect()
                val services = peripheral?.services
                // Returning here emits nothing, so state keeps its previous value.
                if (services == null || !isStructureCorrect(services)) {
                    Log.e( "BLE", "Error in checking services" )
                    return@launch
                }
                Log.v("BLE", "Services ok")
                isReady.emit(State.Connected)

            } catch (e: ConnectionLostException) {
                disconnect(this)
                isReady.emit(State.Disconnected())
                Log.e("BLE", "Connection failed")
            }
        }
        // This runs right after launching, before the connection finishes.
        Log.v("BLE", "Device should be connected")
    }

    private fun disconnect(scope: CoroutineScope) {
        scope.launch {
            Log.v("BLE", "Device disconnected")
            peripheral?.disconnect()
        }

    }

    fun makeSureDeviceIsDisconnected() {
        if (peripheral != null) {
            viewModelScope.launch {
                // The launched disconnect runs inside this scope, so it gets up to 2000 ms.
                // Disconnected is emitted whether it finishes or times out.
                withTimeoutOrNull(2000) {
                    Log.v("BLE", "Disconnecting if some device is connected")
                    disconnect(this)
                }
                isReady.emit(State.Disconnected())
            }
        }
    }

}
