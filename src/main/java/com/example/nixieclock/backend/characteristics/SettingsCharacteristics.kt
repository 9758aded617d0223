package com.example.nixieclock.backend.characteristics

import com.norlenex.kable.characteristicOf

/**
 * Klasa reprezentuje dane od uzytkownika odnosnie ustawien odnosnie dzwiekow, oraz wyswietlania daty
 * Kolejne podpunkty sa w tej samej usludze i rozniace sie zmienna ostatnia
 * a wiec tylko zmiana rozszerzenia
 */

object SettingsCharacteristics {
    /**
     * Every settings characteristic sits in service 000075d0. Each one differs only in the last
     * hex digit of its first group, d1 to d6. Changing a suffix makes the app read or write a
     * different setting on the device.
     */
    val doubleDotsFrequencyCharacteristic = characteristicOf(
        service = "000075d0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075d1-f908-44b0-81b9-3450ca663f46"
    )

    val timeShowLengthCharacteristic = characteristicOf(
        service = "000075d0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075d2-f908-44b0-81b9-3450ca663f46"
    )

    val dateShowLengthCharacteristic = characteristicOf(
        service = "000075d0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075d3-f908-44b0-81b9-3450ca663f46"
    )

    val alarmRingLengthCharacteristic = characteristicOf(
        service = "000075d0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075d4-f908-44b0-81b9-3450ca663f46"
    )

    val timerRingLengthCharacteristic = characteristicOf(
        service = "000075d0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075d5-f908-44b0-81b9-3450ca663f46"
    )

    val dateFormatCharacteristic = characteristicOf(
        service = "000075d0-f908-44b0-81b9-3450ca663f46",
        characteristic = "000075d6-f908-44b0-81b9-3450ca663f46"
    )


}
