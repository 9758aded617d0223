/*
 * Shows the clock's settings screen, filled from a connected Bluetooth device, and writes changes
 * back to it. Preferences are looked up once when the screen is built. Later, the device view
 * model shared with the activity supplies the peripheral, and a fragment-scoped SettingsViewModel
 * is made from it. Whenever the connection state becomes Connected, six values are read from the
 * device, and each value arriving through LiveData is stored in SharedPreferences under its
 * preference's key. User edits run the other way, through change listeners that parse the text and
 * call the matching write, while a true settingsError shows a toast and returns to the scanner.
 */
package com.example.nixieclock.ui.bottom_navigation_fragments.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.navigation.fragment.findNavController
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.example.nixieclock.DeviceViewModel
import com.example.nixieclock.R
import com.norlenex.kable.State

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Assigned in onActivityCreated from the peripheral; setValueObservers, setListeners and
     * initData all use it, so they must run only after it is assigned.
     */
    private lateinit var viewModel: SettingsViewModel
    private lateinit var deviceViewModel: DeviceViewModel

    /**
     * Each stays null until initPreferences finds it, and stays null if its key is absent from the
     * screen; the ?. calls below then skip it.
     */
    private var timeDialogPreference: Preference? = null
    private var blinkingFrequencyPreference : EditTextPreference? = null
    private var timeIntervalPreference : EditTextPreference? = null
    private var dateIntervalPreference : EditTextPreference? = null
    private var alarmRingLengthPreference : EditTextPreference? = null
    private var timerRingLengthPreference : EditTextPreference? = null
    private var dateFormatPreference : ListPreference? = null

    companion object {
        fun newInstance() = SettingsFragment()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The keys looked up in initPreferences must match the ones in this XML resource.
        setPreferencesFromResource(R.xml.clock_preferences, rootKey)
        // An IllegalArgumentException raised here is caught and ignored, so any field not assigned
        // by then stays null.
        try {
            initPreferences()
        } catch (e: IllegalArgumentException) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so this fragment gets the same instance, and the same
        // peripheral, as other fragments of that activity.
        deviceViewModel = ViewModelProvider(requireActivity()).get(DeviceViewModel::class.java)

        // Without a peripheral no SettingsViewModel can be built, so setup stops here with an
        // exception.
        if (deviceViewModel.peripheral == null) {
            Log.v("BLE", "Peripheral was received as null")
            throw IllegalArgumentException()
        }

        val viewModelFactory: SettingsViewModelFactory =
            SettingsViewModelFactory(deviceViewModel.peripheral!!)
        viewModel = ViewModelProvider(this, viewModelFactory).get(SettingsViewModel::class.java)

        // Both calls use viewModel, which is why they come after its creation.
        setValueObservers()
        setListeners()

        // The state flow is turned into LiveData tied to the view lifecycle; every emission
        // reaches initData, which acts only on Connected, so each reconnection reads all six
        // values again.
        deviceViewModel.state.asLiveData().observe(viewLifecycleOwner, Observer<State> { initData(it) })
    }

    /**
     * This only starts the reads; values are handled by the LiveData observers set up in
     * setValueObservers.
     */
    private fun initData(state: State) {
        if (state == State.Connected) {
            viewModel.readAlarmRingLength()
            viewModel.readBlinkingFrequency()
            viewModel.readDateFormat()
            viewModel.readDateInterval()
            viewModel.readTimeInterval()
            viewModel.readTimerRingLength()
        }
    }

    private fun initPreferences() {
        // Each setting sits inside a category, so the category is found first; if either key is
        // missing, the ?. chain yields null.
        timeDialogPreference = preferenceScreen.findPreference<PreferenceCategory>("timedate")
            ?.findPreference<Preference>("time")
        blinkingFrequencyPreference = preferenceScreen.findPreference<PreferenceCategory>("general")
            ?.findPreference<EditTextPreference>("blinking frequency")
        timeIntervalPreference = preferenceScreen.findPreference<PreferenceCategory>("general")
            ?.findPreference<EditTextPreference>("time interval")
        dateIntervalPreference = preferenceScreen.findPreference<PreferenceCategory>("general")
            ?.findPreference<EditTextPreference>("date interval")
        alarmRingLengthPreference = preferenceScreen.findPreference<PreferenceCategory>("general")
            ?.findPreference<EditTextPreference>("alarm ring length")
        timerRingLengthPreference = preferenceScreen.findPreference<PreferenceCategory>("general")
            ?.findPreference<EditTextPreference>("timer ring length")
        dateFormatPreference = preferenceScreen.findPreference<PreferenceCategory>("timedate")
            ?.findPreference<ListPreference>("date format")
    }

    private fun setValueObservers() {
        // Stores the device value as a String under the preference's own key, since
        // EditTextPreference keeps its value as text; apply saves asynchronously.
        viewModel.blinkingFrequency.observe(viewLifecycleOwner, {
            val sharedPref: SharedPreferences =
                requireActivity().getSharedPreferences(
                    "com.example.nixieclock_preferences",
                    Context.MODE_PRIVATE
                )
            with(sharedPref.edit()) {
                this.putString("blinking frequency", it.toString())
                apply()
            }
        })

        viewModel.timeInterval.observe(viewLifecycleOwner, {
            val sharedPref: SharedPreferences =
                requireActivity().getSharedPreferences(
                    "com.example.nixieclock_preferences",
                    Context.MODE_PRIVATE
                )
            with(sharedPref.edit()) {
                this.putString("time interval", it.toString())
                apply()
            }
        })

        viewModel.dateInterval.observe(viewLifecycleOwner, {
            // setDefaultValue affects only the value used when nothing is stored; the stored value
            // comes from the write below.
            dateIntervalPreference?.setDefaultValue(it.toString())
            val sharedPref: SharedPreferences =
                requireActivity().getSharedPreferences(
                    "com.example.nixieclock_preferences",
                    Context.MODE_PRIVATE
                )
            with(sharedPref.edit()) {
                this.putString("date interval", it.toString())
                apply()
            }
        })

        viewModel.alarmRingLength.observe(viewLifecycleOwner, {
            alarmRingLengthPreference?.setDefaultValue(it.toString())
            val sharedPref: SharedPreferences =
                requireActivity().getSharedPreferences(
                    "com.example.nixieclock_preferences",
                    Context.MODE_PRIVATE
                )
            with(sharedPref.edit()) {
                this.putString("alarm ring length", it.toString())
                apply()
            }
        })

        viewModel.timerRingLength.observe(viewLifecycleOwner, {
            timerRingLengthPreference?.setDefaultValue(it.toString())
            val sharedPref: SharedPreferences =
                requireActivity().getSharedPreferences(
                    "com.example.nixieclock_preferences",
                    Context.MODE_PRIVATE
                )
            with(sharedPref.edit()) {
                this.putString("timer ring length", it.toString())
                apply()
            }
        })

        viewModel.dateFormat.observe(viewLifecycleOwner, {
            val sharedPref: SharedPreferences =
                requireActivity().getSharedPreferences(
                    "com.example.nixieclock_preferences",
                    Context.MODE_PRIVATE
                )
            with(sharedPref.edit()) {
                // The Boolean is stored as a list value, true as "us" and false as "eu", the
                // reverse of the listener below, where index 1 maps to true.
                this.putString("date format", if (it) "us" else "eu")
                apply()
            }
        })

        // Only a true value has an effect; see handleError.
        viewModel.settingsError.observe(viewLifecycleOwner, { handleError(it) })
    }

    private fun setListeners() {
        timeDialogPreference?.setOnPreferenceClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_setTimeFragment)
            // Returning true marks the click as handled.
            return@setOnPreferenceClickListener true
        }
        blinkingFrequencyPreference?.setOnPreferenceChangeListener { _, newValue ->
            val frequency = (newValue as String).toIntOrNull() ?: return@setOnPreferenceChangeListener false
            // EditTextPreference passes the new value as a String, so it is parsed to Int before
            // it is written to the device; text that is no number is refused and nothing written.
            viewModel.writeBlinkingFrequency(frequency)
            true
        }
        // Same rule as the blinking frequency listener: "30" writes 30 and is kept, while "3x"
        // returns false, so the preference keeps its old value and nothing is sent.
        timeIntervalPreference?.setOnPreferenceChangeListener { _, newValue ->
            val interval = (newValue as String).toIntOrNull() ?: return@setOnPreferenceChangeListener false
            viewModel.writeTimeInterval(interval)
            true
        }
        dateIntervalPreference?.setOnPreferenceChangeListener { _, newValue ->
            val interval = (newValue as String).toIntOrNull() ?: return@setOnPreferenceChangeListener false
            viewModel.writeDateInterval(interval)
            true
        }
        alarmRingLengthPreference?.setOnPreferenceChangeListener { _, newValue ->
            val length = (newValue as String).toIntOrNull() ?: return@setOnPreferenceChangeListener false
            viewModel.writeAlarmRingLength(length)
            true
        }
        timerRingLengthPreference?.setOnPreferenceChangeListener { _, newValue ->
            val length = (newValue as String).toIntOrNull() ?: return@setOnPreferenceChangeListener false
            viewModel.writeTimerRingLength(length)
            true
        }
        dateFormatPreference?.setOnPreferenceChangeListener { preference, newValue ->
            // Index 1 of the date format list is the US format
            val value = (preference as ListPreference).findIndexOfValue(newValue.toString()) == 1
            viewModel.writeDateFormat(value)
            true
        }
    }

    /**
     * A true error shows a short toast and then navigates to the scanner through the disconnect
     * action; false does nothing.
     */
    private fun handleError(error: Boolean) {
        if (error) {
            Toast.makeText(
                requireContext(),
                this.getString(R.string.error_toast_title),
                Toast.LENGTH_SHORT
            ).show()
            findNavController().navigate(R.id.action_disconnect_navigate_to_scanner)
        }
    }

}
