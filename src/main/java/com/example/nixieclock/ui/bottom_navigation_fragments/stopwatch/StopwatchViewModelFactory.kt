package com.example.nixieclock.ui.bottom_navigation_fragments.stopwatch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.norlenex.kable.Peripheral

/**
 * Supplies the peripheral that StopwatchViewModel needs to build its StopwatchService.
 */
class StopwatchViewModelFactory(val peripheral: Peripheral) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Always builds a StopwatchViewModel, whatever modelClass asks for.
        return StopwatchViewModel(peripheral) as T
    }
}
