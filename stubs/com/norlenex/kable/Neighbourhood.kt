/*
 * Part of the com.norlenex.kable stand-in: a simulated Bluetooth LE neighbourhood. Its devices, with
 * their services, characteristics and start values, come from stubs/simulated-devices.txt; each
 * device is a plain in-memory GATT table. A write stores the bytes and notifies the observers of
 * that characteristic, a read returns what is stored. The devices do nothing on their own: a clock
 * neither ticks nor rings.
 */
package com.norlenex.kable

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

internal class SimulatedDevice(val address: String, val name: String?, val rssi: Int) {
    val table = LinkedHashMap<Characteristic, ByteArray>()
    val notifications = MutableSharedFlow<Pair<Characteristic, ByteArray>>(extraBufferCapacity = 64)
}

internal object Neighbourhood {
    val devices: List<SimulatedDevice> by lazy {
        val devices = mutableListOf<SimulatedDevice>()
        Neighbourhood::class.java.getResourceAsStream("/simulated-devices.txt")!!.bufferedReader().useLines { lines ->
            lines.map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
                val words = line.split(Regex("\\s+"), 4)
                if (words[0] == "device") {
                    devices += SimulatedDevice(words[1], words[3].takeUnless { it == "-" }, words[2].toInt())
                } else {
                    devices.last().table[characteristicOf(words[0], words[1])] =
                        words[2].chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                }
            }
        }
        devices
    }
}

/** Finds every device of the neighbourhood, each advertising once a second. */
class Scanner {
    val advertisements: Flow<Advertisement> = flow {
        while (true) {
            Neighbourhood.devices.forEach { emit(Advertisement(it)) }
            delay(1000)
        }
    }
}

internal class SimulatedPeripheral(private val device: SimulatedDevice) : Peripheral {
    private val connection = MutableStateFlow<State>(State.Disconnected())
    override var services: List<DiscoveredService>? = null
        private set
    override val state: Flow<State> = connection

    override suspend fun connect() {
        services = device.table.keys.groupBy { it.serviceUuid }.map { (uuid, list) -> DiscoveredService(uuid, list) }
        connection.value = State.Connected
    }

    override suspend fun disconnect() = close()

    fun close() {
        services = null
        connection.value = State.Disconnected()
    }

    override fun observe(characteristic: Characteristic): Flow<ByteArray> =
        device.notifications.filter { it.first == characteristic }.map { it.second }

    override suspend fun read(characteristic: Characteristic): ByteArray = device.table[found(characteristic)]!!.copyOf()

    override suspend fun read(descriptor: Descriptor): ByteArray = throw NoSuchElementException("No descriptors here")

    override suspend fun rssi(): Int {
        checkConnected()
        return device.rssi
    }

    override suspend fun write(characteristic: Characteristic, data: ByteArray, writeType: WriteType) {
        device.table[found(characteristic)] = data.copyOf()
        device.notifications.emit(characteristic to data.copyOf())
    }

    override suspend fun write(descriptor: Descriptor, data: ByteArray) = throw NoSuchElementException("No descriptors here")

    private fun checkConnected() {
        if (connection.value != State.Connected) throw ConnectionLostException()
    }

    private fun found(characteristic: Characteristic): Characteristic {
        checkConnected()
        if (characteristic !in device.table) throw NoSuchElementException("$characteristic not found")
        return characteristic
    }
}
