/*
 * Defines the status-mode time characteristic: a 16-bit UUID on the Bluetooth base, under a custom
 * service.
 */
package com.example.nixieclock.backend.characteristics

import com.norlenex.kable.characteristicOf

object StatusCharacteristics {

    /**
     * Czas w trybie status
     */
    val timeCharacteristic = characteristicOf(
        service = "00007500-f908-44b0-81b9-3450ca663f46",
        characteristic = "00002A08-0000-1000-8000-00805f9b34fb"
    )
}
