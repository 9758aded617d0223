package com.example.nixieclock.ui.bottom_navigation_fragments.alarm

import android.app.TimePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.example.nixieclock.DeviceViewModel
import com.example.nixieclock.R
import com.example.nixieclock.backend.datatransfer.ClockTime
import java.util.NoSuchElementException

/**
 * Fragment for managing all alarm related activities
 */
class AlarmFragment: Fragment() {

    /* ViewModel for handling all operations with device info. Lifecycle is bound to the activity */
    private lateinit var deviceViewModel: DeviceViewModel
    /* ViewModel for reading and writing the alarm data */
    private lateinit var viewModel: AlarmViewModel
    /* Array of the alarm times */
    private lateinit var alarmTimes: Array<TextView>
    /* Array of the alarm switches */
    private lateinit var alarmSwitches: Array<SwitchCompat>

    /** Creates a new instance of the fragment */
    companion object {
        fun newInstance() = AlarmFragment()
    }

    /** Overridden onCreateView
     * @param inflater The layout inflater used to inflate the layout
     * @param container The container the UI is injected into
     * @param savedInstanceState The saved instance state of the fragment
     * @return View containing the main alarm window
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view: View = inflater.inflate(R.layout.alarm_fragment, container, false)

        // Initialize the views
        try {
            fetchAlarmTimes(view)
            fetchAlarmSwitches(view)
        } catch (e: NoSuchElementException) {
            // Views missing from the layout are left uninitialized
        }

        // Call listener setup functions
        setupAlarmTimesListeners()
        setupAlarmSwitchesListeners()

        return view
    }

    /** Function to fetch the alarm times in the view
     * @param view View to fetch the views layout in
     */
    private fun fetchAlarmTimes(view: View) {
        val time1 = view.findViewById<View>(R.id.alarmTime1) as TextView
        val time2 = view.findViewById<View>(R.id.alarmTime2) as TextView
        val time3 = view.findViewById<View>(R.id.alarmTime3) as TextView
        val time4 = view.findViewById<View>(R.id.alarmTime4) as TextView
        val time5 = view.findViewById<View>(R.id.alarmTime5) as TextView
        val time6 = view.findViewById<View>(R.id.alarmTime6) as TextView
        val time7 = view.findViewById<View>(R.id.alarmTime7) as TextView
        val time8 = view.findViewById<View>(R.id.alarmTime8) as TextView
        val time9 = view.findViewById<View>(R.id.alarmTime9) as TextView
        val time10 = view.findViewById<View>(R.id.alarmTime10) as TextView
        alarmTimes = arrayOf(time1, time2, time3, time4, time5, time6, time7, time8, time9, time10)
    }

    /** Function to fetch the alarm switches in the view
     * @param view View to fetch the views layout in
     */
    private fun fetchAlarmSwitches(view: View) {
        val switch1 = view.findViewById<View>(R.id.alarmSwitch1) as SwitchCompat
        val switch2 = view.findViewById<View>(R.id.alarmSwitch2) as SwitchCompat
        val switch3 = view.findViewById<View>(R.id.alarmSwitch3) as SwitchCompat
        val switch4 = view.findViewById<View>(R.id.alarmSwitch4) as SwitchCompat
        val switch5 = view.findViewById<View>(R.id.alarmSwitch5) as SwitchCompat
        val switch6 = view.findViewById<View>(R.id.alarmSwitch6) as SwitchCompat
        val switch7 = view.findViewById<View>(R.id.alarmSwitch7) as SwitchCompat
        val switch8 = view.findViewById<View>(R.id.alarmSwitch8) as SwitchCompat
        val switch9 = view.findViewById<View>(R.id.alarmSwitch9) as SwitchCompat
        val switch10 = view.findViewById<View>(R.id.alarmSwitch10) as SwitchCompat
        alarmSwitches = arrayOf(switch1, switch2, switch3, switch4, switch5, switch6, switch7, switch8,
            switch9, switch10)
    }

    /**
     * Runs after onCreateView, so both view arrays are filled before any observer below can write
     * into them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so the peripheral chosen on an earlier screen is visible here.
        deviceViewModel = ViewModelProvider(requireActivity())[DeviceViewModel::class.java]

        // The alarm view model cannot be built without a peripheral, so a missing one stops the
        // fragment outright.
        if (deviceViewModel.peripheral == null) {
            Log.v("BLE", "Peripheral was received as null")
            throw IllegalArgumentException()
        }

        // Scoped to this fragment, so each new fragment instance gets its own alarm view model for
        // the same peripheral.
        viewModel = ViewModelProvider(this, AlarmViewModelFactory(deviceViewModel.peripheral!!))
            .get(AlarmViewModel::class.java)

        initData()
    }

    /**
     * Observers are registered before the reads are requested so the first results reach the
     * views.
     */
    private fun initData() {

        // Match the switch values to the read alarm states
        viewModel.alarmStates.observe(viewLifecycleOwner, Observer<Array<Boolean>> { states ->
            if (states.isNotEmpty() && alarmSwitches.isNotEmpty()) {
                // Indexing follows the incoming array, so it must hold at most ten entries.
                // The switch listeners are off while the read states are set, so those are not
                // written back to the clock.
                for (i in states.indices) {
                    alarmSwitches[i].setOnCheckedChangeListener(null)
                    alarmSwitches[i].isChecked = states[i]
                }
                setupAlarmSwitchesListeners()
            }
        })

        // Match the text values to the read alarm times
        viewModel.timeStrings.observe(viewLifecycleOwner, Observer<Array<String>> { states ->
            if (states.isNotEmpty() && alarmTimes.isNotEmpty()) {
                // Same bound as the switches: more than ten strings would run past the ten time
                // views.
                for (i in states.indices) {
                    alarmTimes[i].text = states[i]
                }
            }
        })

        // Only a true value has an effect; see handleError.
        viewModel.alarmError.observe(viewLifecycleOwner, Observer<Boolean> { error ->
            handleError(error)
        })

        viewModel.readStates()
        viewModel.readTimes()
    }

    /** Set the onClickListeners on the alarm time TextViews
     */
    private fun setupAlarmTimesListeners() {
        // Fixed at ten to match the ten alarm views fetched in fetchAlarmTimes.
        for(i in 0..9) {

            // Click listener of the time input
            alarmTimes[i].setOnClickListener {

                // Open a dialog where the user can enter a new time
                val listener = TimePickerDialog.OnTimeSetListener {
                    // The loop index is captured per view, so the picker always updates the alarm
                    // that was tapped.
                    _, hours, minutes -> changeAlarmTime(i, hours, minutes)
                }
                // The picker always opens at 00:00 in 24-hour mode rather than at the alarm's
                // current time.
                TimePickerDialog(requireContext(), listener, 0, 0, true).show()
            }
        }
    }

    /** Set the listeners on the alarm switches
     */
    private fun setupAlarmSwitchesListeners() {
        // Fixed at ten to match the ten switches; the index given to changeAlarmState is the
        // switch's position.
        for(i in 0..9) {

            // Listener for statuses change
            alarmSwitches[i].setOnCheckedChangeListener { _, isChecked ->
                changeAlarmState(i, isChecked)
            }
        }
    }

    /** Function to call the view model to update the alarm time
     * @param alarmId Index of the alarm
     * @param hours New hour parameter in 24h format
     * @param minutes New minutes parameter
     */
    fun changeAlarmTime(alarmId: Int, hours: Int, minutes: Int) {
        // Alarms are set to the minute, so seconds are always written as zero.
        viewModel.writeTime(alarmId, ClockTime(hours, minutes, 0))
    }

    /** Function to call the view model to update the alarm state
     * @param alarmId Index of the alarm
     * @param on New alarm state to be written
     */
    private fun changeAlarmState(alarmId: Int, on: Boolean) {
        viewModel.writeState(alarmId, on)
    }

    /** Shows an error and returns to the scanner when communication with the device failed
     * @param error Whether an error occurred
     */
    private fun handleError(error: Boolean) {
        // A false value leaves the screen unchanged.
        if (error) {
            Toast.makeText(
                requireContext(),
                getString(R.string.error_toast_title),
                Toast.LENGTH_SHORT
            ).show()
            // Leaves the alarm screen for the scanner after the toast is shown.
            findNavController().navigate(R.id.action_disconnect_navigate_to_scanner)
        }
    }

}
