/*
 * Displays the clock's time and date read over Bluetooth LE, and leaves the screen when a read
 * fails. The shared activity-scoped DeviceViewModel supplies the peripheral and connection state.
 * A fragment-scoped StatusViewModel is built from that peripheral. Every connection-state emission
 * goes to initData, and only Connected subscribes to the time and error LiveData and then requests
 * a read.
 */
package com.example.nixieclock.ui.bottom_navigation_fragments.status

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.navigation.fragment.findNavController

import com.example.nixieclock.DeviceViewModel
import com.example.nixieclock.R
import com.example.nixieclock.backend.datatransfer.ClockDate
import com.norlenex.kable.State

class StatusFragment : Fragment() {

    private lateinit var deviceViewModel: DeviceViewModel
    private lateinit var viewModel: StatusViewModel

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.status_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        deviceViewModel = ViewModelProvider(requireActivity()).get(DeviceViewModel::class.java)
        // The peripheral has to be set on the shared model before this screen is created, or the
        // fragment throws here.
        if(deviceViewModel.peripheral == null) {
            Log.v("BLE", "Peripheral was received as null")
            throw IllegalArgumentException()
        }
        // The factory passes the peripheral in, so StatusViewModel can be keyed to this fragment.
        viewModel = ViewModelProvider(this, StatusViewModelFactory(deviceViewModel.peripheral!!)).get(StatusViewModel::class.java)
        //Waiting for connection
        deviceViewModel.state.asLiveData().observe(viewLifecycleOwner, {
            state -> initData(state)
        })

    }

    private fun initData(state: State) {
        if(state == State.Connected) {
            deviceViewModel.peripheral!!.state.asLiveData().observe(viewLifecycleOwner, {
                Log.v("BLE", "State changing")
            })

            // A later Connected, as when the screen comes back to the foreground, replaces these
            // observers rather than adding more.
            viewModel.timeString.removeObservers(viewLifecycleOwner)
            viewModel.timeString.observe(viewLifecycleOwner, {
                updateTime(it)
            })

            viewModel.statusError.removeObservers(viewLifecycleOwner)
            viewModel.statusError.observe(viewLifecycleOwner, { handleError(it)
            })

            // This starts a read on every Connected emission, and the result arrives through
            // timeString.
            viewModel.readTime()
        }
    }

    private fun updateTime(newTime: ClockDate) {
        val timeView = activity?.findViewById(R.id.status_time) as TextView
        val dateView = activity?.findViewById(R.id.status_date) as TextView
        // Each field is padded to two digits, so hour 7, minute 5, second 3 shows as 07:05:03.
        timeView.text = String.format("%02d:%02d:%02d", newTime.hour, newTime.minute, newTime.second)
        dateView.text = "${newTime.day}. ${newTime.month}. ${newTime.year}"
    }

    private fun handleError(error: Boolean) {
        // A false value is ignored, and true shows a toast and navigates back to the scanner.
        if(error) {
            Toast.makeText(requireContext(), getString(R.string.error_toast_title), Toast.LENGTH_SHORT).show()
            findNavController().navigate(R.id.action_disconnect_navigate_to_scanner)
        }
    }

    companion object {
        fun newInstance() = StatusFragment()
    }
}
