package com.example.nixieclock.ui.bottom_navigation_fragments.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.norlenex.kable.Peripheral

/**
 * Supplies the peripheral that SettingsViewModel needs to build its SettingsService.
 */
class SettingsViewModelFactory(val peripheral: Peripheral) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Always builds a SettingsViewModel, whatever modelClass asks for.
        return SettingsViewModel(peripheral) as T
    }
}
