/*
 * Shows a stopwatch whose state and time come from a connected BLE peripheral, with start, pause
 * and reset buttons that forward to StopwatchViewModel. onCreateView inflates the layout and wires
 * the buttons. onActivityCreated then gets the activity-scoped DeviceViewModel, builds the
 * StopwatchViewModel from its peripheral and watches the connection state. On each Connected, the
 * fragment subscribes to the stopwatch state, time text and error LiveData, then asks for fresh
 * reads. Updates toggle the buttons, set the text, or on error show a toast and leave for the
 * scanner.
 */
package com.example.nixieclock.ui.bottom_navigation_fragments.stopwatch

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.navigation.fragment.findNavController
import com.example.nixieclock.DeviceViewModel
import com.example.nixieclock.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.norlenex.kable.State

class StopwatchFragment : Fragment() {
    /**
     * Assigned in onActivityCreated, after onCreateView has wired the click listeners that call
     * it; the listeners read it only when a button is tapped.
     */
    private lateinit var viewModel: StopwatchViewModel
    private lateinit var deviceViewModel: DeviceViewModel

    private lateinit var startButton: FloatingActionButton
    private lateinit var pauseButton: FloatingActionButton
    private lateinit var resetButton: FloatingActionButton
    private lateinit var stopwatchText: TextView


    companion object {
        fun newInstance(): StopwatchFragment {
            return StopwatchFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.stopwatch_fragment, container, false)

        setupButtons(root)

        return root
    }

    private fun initData() {
    }

    private fun initData(state: State) {
        if (state == State.Connected) {
            // Tying observers to viewLifecycleOwner removes them when the view is destroyed; those of
            // an earlier Connected are removed here.
            viewModel.stopwatchState.removeObservers(viewLifecycleOwner)
            // The lambda's state shadows the connection state parameter; here it is the stopwatch
            // state code, a Byte.
            viewModel.stopwatchState.observe(viewLifecycleOwner, Observer { state ->
                updateVisibility(state)
            })

            viewModel.timeString.removeObservers(viewLifecycleOwner)
            viewModel.timeString.observe(viewLifecycleOwner, Observer { timeString ->
                stopwatchText.text = timeString
            })

            viewModel.stopwatchError.removeObservers(viewLifecycleOwner)
            viewModel.stopwatchError.observe(viewLifecycleOwner, Observer { error ->
                handleError(error)
            })

            // Called after the observers are registered, so anything these reads post to the
            // observed LiveData reaches the view.
            viewModel.readState()
            viewModel.readTime()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        deviceViewModel = ViewModelProvider(requireActivity()).get(DeviceViewModel::class.java)
        // The peripheral must be set on the shared DeviceViewModel before this fragment appears;
        // if it is not, the fragment logs and throws IllegalArgumentException.
        if (deviceViewModel.peripheral == null) {
            Log.v("BLE","Peripheral was received as null")
            throw IllegalArgumentException()
        }
        // The provider is scoped to this fragment, so a retained StopwatchViewModel is reused and
        // the factory only matters on first creation.
        viewModel = ViewModelProvider(this, StopwatchViewModelFactory(deviceViewModel.peripheral!!)).get(StopwatchViewModel::class.java)

        // Every state emission goes to initData, but only Connected does anything, so each arrival
        // at Connected registers the observers anew and re-reads the device.
        deviceViewModel.state.asLiveData().observe(viewLifecycleOwner, Observer { state ->
            initData(state)
        })


    }

    private fun setupButtons(root: View) {
        // These lateinit views are set here, before any observer can fire, because
        // updateVisibility and the time observer write to them.
        startButton = root.findViewById(R.id.startStopwatchButton)
        pauseButton = root.findViewById(R.id.pauseStopwatchButton)
        resetButton = root.findViewById(R.id.resetStopwatchButton)
        stopwatchText = root.findViewById(R.id.stopwatchText)

        startButton.setOnClickListener {
            viewModel.startStopwatch()
        }

        pauseButton.setOnClickListener {
            viewModel.pauseStopwatch()
        }
      
        resetButton.setOnClickListener {
            viewModel.resetStopwatch()
        }
    }

    // Shows the buttons that fit the stopwatch state code read from the device
    private fun updateVisibility(state: Byte) {
        // Code 0 shows start and reset, 1 shows pause and reset, and 2 shows only start; any other
        // byte leaves the buttons as they were.
        when (state) {
            0.toByte() -> {
                startButton.visibility = View.VISIBLE
                pauseButton.visibility = View.GONE
                resetButton.visibility = View.VISIBLE
            }
            1.toByte() -> {
                startButton.visibility = View.GONE
                pauseButton.visibility = View.VISIBLE
                resetButton.visibility = View.VISIBLE
            }
            2.toByte() -> {
                startButton.visibility = View.VISIBLE
                pauseButton.visibility = View.GONE
                resetButton.visibility = View.GONE
            }
        }
    }

    private fun handleError(error: Boolean) {
        // An error of true shows a toast and navigates to the scanner, while false does nothing,
        // so a false emission is harmless.
        when (error){
            true -> {
                Toast.makeText(requireContext(), getString(R.string.error_toast_title), Toast.LENGTH_SHORT).show()
                this.findNavController().navigate(R.id.action_disconnect_navigate_to_scanner)
            }
            false -> Unit
        }
    }
}
