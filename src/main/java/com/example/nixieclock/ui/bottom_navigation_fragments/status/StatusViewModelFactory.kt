package com.example.nixieclock.ui.bottom_navigation_fragments.status

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.norlenex.kable.Peripheral

/**
 * Supplies the peripheral that StatusViewModel needs to build its StatusService.
 */
class StatusViewModelFactory(val peripheral: Peripheral) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Always builds a StatusViewModel, whatever modelClass asks for.
        return StatusViewModel(peripheral) as T
    }
}
