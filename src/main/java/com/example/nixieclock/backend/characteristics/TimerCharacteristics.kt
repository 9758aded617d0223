/*
 * Holds the timer's remaining-time, set-time and state characteristics, all in one service and
 * differing only in the last digit of the first UUID group. A new timer characteristic needs an
 * unused digit there.
 */
package com.example.nixieclock.backend.characteristics

import com.norlenex.kable.characteristicOf

object TimerCharacteristics {
    /**
     * Aktualny czas do zakończenia timera
     */
    val timeCharacteristic = characteristicOf(
        service = "000075c0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075c1-f908-44b0-81b9-3450ca663f46"
    )

    /**
     * Czas ustawiany przez użytkownika dla timera
     */
    val setTimeCharacteristic = characteristicOf(
        service = "000075c0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075c2-f908-44b0-81b9-3450ca663f46"
    )

    /**
     * Stan timera
     */
    val stateCharacteristic = characteristicOf(
        service = "000075c0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075c3-f908-44b0-81b9-3450ca663f46"
    )
}
