/*
 * Stand-in for the Bluetooth LE library com.norlenex.kable, which no registry serves and which these
 * machines could not use without a Bluetooth radio: only the members that the app calls. Its
 * peripherals talk to the simulated devices of Neighbourhood.kt.
 */
package com.norlenex.kable

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

interface Peripheral {
    /** The services found on connecting; null while not connected. */
    val services: List<DiscoveredService>?
    val state: Flow<State>

    suspend fun connect()
    suspend fun disconnect()
    fun observe(characteristic: Characteristic): Flow<ByteArray>
    suspend fun read(characteristic: Characteristic): ByteArray
    suspend fun read(descriptor: Descriptor): ByteArray
    suspend fun rssi(): Int
    suspend fun write(characteristic: Characteristic, data: ByteArray, writeType: WriteType)
    suspend fun write(descriptor: Descriptor, data: ByteArray)
}

sealed class State {
    object Connected : State()
    class Disconnected : State()
}

enum class WriteType { WithResponse }

class ConnectionLostException : IOException("Connection lost")

data class Characteristic(val serviceUuid: UUID, val characteristicUuid: UUID)

fun characteristicOf(service: String, characteristic: String) =
    Characteristic(UUID.fromString(service), UUID.fromString(characteristic))

class Descriptor

class DiscoveredService(val serviceUuid: UUID, val characteristics: List<Characteristic>)

class Advertisement internal constructor(internal val device: SimulatedDevice) {
    val name: String? get() = device.name
    val address: String get() = device.address
}

/** A peripheral for the advertised device; it disconnects when this scope ends. */
fun CoroutineScope.peripheral(advertisement: Advertisement): Peripheral =
    SimulatedPeripheral(advertisement.device).also { peripheral ->
        coroutineContext[Job]?.invokeOnCompletion { peripheral.close() }
    }
