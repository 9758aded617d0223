/*
 * Lets ViewModelProvider build AlarmViewModel instances on the given peripheral.
 */
package com.example.nixieclock.ui.bottom_navigation_fragments.alarm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.norlenex.kable.Peripheral

class AlarmViewModelFactory(val peripheral: Peripheral) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Returns AlarmViewModel whatever modelClass asks for.
        return AlarmViewModel(peripheral) as T
    }
}
