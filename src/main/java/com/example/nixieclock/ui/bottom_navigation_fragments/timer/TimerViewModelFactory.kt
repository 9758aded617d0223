package com.example.nixieclock.ui.bottom_navigation_fragments.timer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.norlenex.kable.Peripheral

/**
 * Supplies the peripheral that TimerViewModel needs to build its TimerService.
 */
class TimerViewModelFactory(val peripheral: Peripheral) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Always builds a TimerViewModel, whatever modelClass asks for.
        return TimerViewModel(peripheral) as T
    }
}
