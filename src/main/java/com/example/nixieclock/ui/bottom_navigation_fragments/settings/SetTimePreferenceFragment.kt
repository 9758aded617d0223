package com.example.nixieclock.ui.bottom_navigation_fragments.settings

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.navigation.fragment.findNavController
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.example.nixieclock.DeviceViewModel
import com.example.nixieclock.R
import com.example.nixieclock.backend.datatransfer.ClockDate
import com.example.nixieclock.ui.bottom_navigation_fragments.status.StatusViewModel
import com.example.nixieclock.ui.bottom_navigation_fragments.status.StatusViewModelFactory
import com.norlenex.kable.State
import java.util.Calendar

/**
 * Fragment to implement time set screen
 *
 * This option provides the user with multiple options to set time on the clock
 *  with two different data types. These types are divided into two categories
 *  these being Automatic and Manual, Automatic being the choices that take direct
 *  information from the mobile device, be it the current time or an NTP server
 *  time. Manual being the ability to create your own time and date to set it
 *  to the clock. How this is made visible is with the Pop Up dialogue that will
 *  appear on screen depending on what options is being pressed. Similar to alarms
 *  the Date variable is created that will be manipulated.
 */

class SetTimePreferenceFragment : PreferenceFragmentCompat() {

    private lateinit var deviceViewModel: DeviceViewModel
    private var syncDatePreference: Preference? = null
    private var ntpDatePreference: Preference? = null
    private var customTimePreference: Preference? = null
    private var customDatePreference: Preference? = null

    private lateinit var viewModel: StatusViewModel

    private lateinit var currentTime: ClockDate

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        deviceViewModel = requireActivity().run {
            ViewModelProvider(this).get(DeviceViewModel::class.java)
        }

        // This screen cannot work without a peripheral, so a null one ends here with an exception
        // instead of leaving viewModel uninitialized.
        deviceViewModel.peripheral?.let { peripheral ->
            val factory = StatusViewModelFactory(peripheral)
            viewModel = ViewModelProvider(this, factory).get(StatusViewModel::class.java)
        } ?: run {
            Log.v("BLE", "Peripheral was received as null")
            throw IllegalArgumentException()
        }

        // Observers and click listeners are attached only once the device reports Connected,
        // because both read from or write to the peripheral.
        deviceViewModel.state.asLiveData().observe(viewLifecycleOwner) { state ->
            if (state == State.Connected) {
                createObservers()
                createListeners()
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.set_time_preferences, rootKey)
        // This runs before onActivityCreated, so the preference fields are already looked up when
        // the listeners are attached.
        initPreferences()
    }

    /** Functions to create Status observers. */
    private fun createObservers() {
        // Runs on each Connected, so the observers of an earlier one are replaced.
        viewModel.timeString.removeObservers(viewLifecycleOwner)
        viewModel.timeString.observe(viewLifecycleOwner) { clockDate ->
            updateTime(clockDate)
        }

        viewModel.statusError.removeObservers(viewLifecycleOwner)
        viewModel.statusError.observe(viewLifecycleOwner) { hasError ->
            handleError(hasError)
        }

        // The first read fills currentTime through updateTime, which the custom time and date
        // writes depend on.
        viewModel.readTime()
    }

    /** Function to create and populate listeners. */
    private fun createListeners() {
        customTimePreference?.setOnPreferenceClickListener {
            // The picker opens at the phone's local time, not the clock's.
            val curTime: Calendar = Calendar.getInstance()
            TimePickerDialog(
                requireContext(),
                { _, hour, minute ->
                    setCustomTime(hour, minute)
                },
                curTime.get(Calendar.HOUR_OF_DAY),
                curTime.get(Calendar.MINUTE),
                true
            ).show()
            // Returning true marks the click as handled.
            true
        }

        customDatePreference?.setOnPreferenceClickListener {
            val curDate: Calendar = Calendar.getInstance()
            DatePickerDialog(
                requireContext(),
                { _, year, month, day ->
                    setCustomDate(year, month, day)
                },
                curDate.get(Calendar.YEAR),
                curDate.get(Calendar.MONTH),
                curDate.get(Calendar.DAY_OF_MONTH)
            ).show()
            true
        }

        syncDatePreference?.setOnPreferenceClickListener {
            viewModel.writeSyncedTime()
            true
        }

        ntpDatePreference?.setOnPreferenceClickListener {
            viewModel.getTimeFromNTP()
            true
        }
    }

    /** Initialize all necessary preference variables. */
    private fun initPreferences() {
        // Each result is null if the category or key is missing from the XML, and that listener is
        // then never set.
        customTimePreference = (preferenceScreen.findPreference("manual_time") as PreferenceCategory?)?.findPreference("custom_time")
        customDatePreference = (preferenceScreen.findPreference("manual_time") as PreferenceCategory?)?.findPreference("custom_date")
        syncDatePreference = (preferenceScreen.findPreference("auto_time") as PreferenceCategory?)?.findPreference("sync")
        ntpDatePreference = (preferenceScreen.findPreference("auto_time") as PreferenceCategory?)?.findPreference("ntp")
    }

    private fun updateTime(newClockDate: ClockDate) {
        currentTime = newClockDate
        val customTimePreference = (preferenceScreen.findPreference("manual_time") as PreferenceCategory?)?.findPreference<Preference>("custom_time")
        val customDatePreference = (preferenceScreen.findPreference("manual_time") as PreferenceCategory?)?.findPreference<Preference>("custom_date")

        // Two-digit fields, e.g. 9, 5 and 3 give "09:05:03".
        customTimePreference?.summary = String.format("%02d:%02d:%02d", newClockDate.hour, newClockDate.minute, newClockDate.second)
        // Unpadded, day first.
        customDatePreference?.summary = "${newClockDate.day}. ${newClockDate.month}. ${newClockDate.year}"
    }

    internal fun setCustomTime(hours: Int, minutes: Int) {
        // The date comes from the last time read off the clock, and seconds are reset to 0.
        // currentTime is only set by updateTime, so nothing is written before timeString has
        // emitted once.
        if (!::currentTime.isInitialized) return
        viewModel.writeCustomTime(ClockDate(currentTime.year, currentTime.month, currentTime.day, hours, minutes, 0))
    }

    internal fun setCustomDate(year: Int, month: Int, day: Int) {
        // The picker reports the month 0-based, as in Calendar.MONTH, and the clock counts 1 to 12.
        // The time of day is kept from the last reading, so nothing is written before one.
        if (!::currentTime.isInitialized) return
        viewModel.writeCustomTime(ClockDate(year, month + 1, day, currentTime.hour, currentTime.minute, currentTime.second))
    }

    private fun handleError(hasError: Boolean) {
        if (hasError) {
            Toast.makeText(requireContext(), getString(R.string.error_toast_title), Toast.LENGTH_SHORT).show()
            // After an error, the screen is left for the scanner.
            findNavController().navigate(R.id.action_disconnect_navigate_to_scanner)
        }
    }
}
