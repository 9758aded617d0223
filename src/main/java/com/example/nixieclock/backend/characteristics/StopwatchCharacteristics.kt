/*
 * Holds the stopwatch time and state characteristics; both sit in one service and differ only in
 * the last digit of the first UUID group.
 */
package com.example.nixieclock.backend.characteristics

import com.norlenex.kable.characteristicOf

object StopwatchCharacteristics {
    val timeCharacteristic = characteristicOf(
        service = "000075b0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075b1-f908-44b0-81b9-3450ca663f46"
    )

    val stateCharacteristic = characteristicOf(
        service = "000075b0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075b2-f908-44b0-81b9-3450ca663f46"
    )
}
