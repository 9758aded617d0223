/*
 * Builds characteristic handles for each alarm, whose service UUID carries the alarm id in hex
 * between a fixed prefix and suffix. An alarm's time and state characteristics share that service.
 */
package com.example.nixieclock.backend.characteristics

import com.norlenex.kable.Characteristic
import com.norlenex.kable.characteristicOf

object AlarmCharacteristics {
    private var serviceStart = "000075"
    private var serviceEnd = "0-f908-44b0-81b9-3450ca663f46"


    /**
     * For example, id 1 gives service "00007510-f908-44b0-81b9-3450ca663f46"; ids above 15 add hex
     * digits and lengthen the first group.
     */
    fun timeCharacteristic(id: Int): Characteristic {
        return characteristicOf(
            service = serviceStart+id.toString(16)+serviceEnd, //Identification of alarm
            characteristic = "00002A08-0000-1000-8000-00805f9b34fb" //Time characteristic
        )
    }


    fun stateCharacteristic(id: Int): Characteristic {
        return characteristicOf(
            service = serviceStart+id.toString(16)+serviceEnd, //Identification of alarm
            characteristic = "00007511-f908-44b0-81b9-3450ca663f46",
        )
    }
}
