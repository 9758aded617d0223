/*
 * Shows and controls a timer held on a connected Bluetooth peripheral, taken from the
 * activity-wide DeviceViewModel. Once the activity exists, a TimerViewModel is built for that
 * peripheral, and the device connection state is observed. On each Connected state the view
 * model's state, time text and error LiveData are bound to the views, and the current state and
 * time are read. The state byte picks which buttons and fields are visible. An error shows a toast
 * and navigates back to the scanner.
 */
package com.example.nixieclock.ui.bottom_navigation_fragments.timer

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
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
import java.util.NoSuchElementException

class TimerFragment : Fragment() {

    /**
     * Scoped to this fragment and built by TimerViewModelFactory around the shared peripheral, so
     * it lives only as long as the fragment.
     */
    private lateinit var viewModel: TimerViewModel
    /**
     * Taken from the activity's ViewModelProvider, so it is the same instance other fragments of
     * that activity get.
     */
    private lateinit var deviceViewModel: DeviceViewModel
    private lateinit var startButton: FloatingActionButton
    private lateinit var resumeButton: FloatingActionButton
    private lateinit var pauseButton: FloatingActionButton
    private lateinit var deleteButton: FloatingActionButton
    private lateinit var timerText: TextView
    private lateinit var timerEditText: EditText
    private lateinit var timerEditTextLayout: FrameLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.timer_fragment, container, false)
        // The click listeners set up here read viewModel only when tapped, so viewModel must be
        // set in onActivityCreated before any tap.
        setupComponents(rootView)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        deviceViewModel = ViewModelProvider(requireActivity()).get(DeviceViewModel::class.java)

        // A null peripheral stops setup with an exception, which makes the non-null assertion
        // below hold.
        if (deviceViewModel.peripheral == null) {
            Log.v("BLE", "Peripheral was received as null")
            throw IllegalArgumentException("FUUUUCK")
        }

        viewModel = ViewModelProvider(this, TimerViewModelFactory(deviceViewModel.peripheral!!))
            .get(TimerViewModel::class.java)

        // Every connection-state emission is sent to initData, which ignores all but Connected.
        deviceViewModel.state.asLiveData().observe(viewLifecycleOwner, Observer {
            initData(it)
        })

    }

    private fun initData(peripheralState: State) {
        // On any other state the observers from an earlier Connected stay in place.
        if (peripheralState != State.Connected) return
        // The observers of an earlier Connected are replaced, not added to.
        viewModel.state.removeObservers(viewLifecycleOwner)
        viewModel.state.observe(viewLifecycleOwner, Observer {
            updateVisibility(it)
        })
        viewModel.timeString.removeObservers(viewLifecycleOwner)
        viewModel.timeString.observe(viewLifecycleOwner, Observer {
            timerText.text = it
        })
        viewModel.timerError.removeObservers(viewLifecycleOwner)
        viewModel.timerError.observe(viewLifecycleOwner, Observer {
            handleError(it)
        })
        // A NoSuchElementException from either read is swallowed, so the views keep what they
        // show; the observers bound above still get later values.
        try {
            viewModel.readState()
            viewModel.readTime()
        } catch (e: NoSuchElementException) {
            // Ignore
        }
    }

    private fun setupComponents(rootView: View) {
        startButton = rootView.findViewById<View>(R.id.startTimerButton) as FloatingActionButton
        resumeButton = rootView.findViewById<View>(R.id.resumeTimerButton) as FloatingActionButton
        pauseButton = rootView.findViewById<View>(R.id.pauseTimerButton) as FloatingActionButton
        deleteButton = rootView.findViewById<View>(R.id.deleteTimerButton) as FloatingActionButton

        timerText = rootView.findViewById<View>(R.id.timerText) as TextView

        timerEditTextLayout = rootView.findViewById<View>(R.id.editTextLayout) as FrameLayout
        timerEditText = rootView.findViewById<View>(R.id.editTextTime) as EditText

        startButton.setOnClickListener {
            // The entered text is passed as is, with no check here.
            viewModel.startTimer(timerEditText.text)
        }
        resumeButton.setOnClickListener {
            viewModel.resumeTimer()
        }
        pauseButton.setOnClickListener {
            viewModel.pauseTimer()
        }
        deleteButton.setOnClickListener {
            viewModel.deleteTimer()
        }
    }

    // Timer state byte reported by the device: 0 = paused, 1 = running, 2 = no timer
    private fun updateVisibility(state: Byte) {
        // For example, state 1 (running) shows pause, delete and the time text and hides start,
        // resume and the input field; any value besides 0, 1 or 2 leaves every visibility
        // unchanged.
        when(state.toInt()) {
            0 -> {
                startButton.visibility = View.GONE
                resumeButton.visibility = View.VISIBLE
                pauseButton.visibility = View.GONE
                deleteButton.visibility = View.VISIBLE
                timerText.visibility = View.VISIBLE
                timerEditTextLayout.visibility = View.GONE
            }
            1 -> {
                startButton.visibility = View.GONE
                resumeButton.visibility = View.GONE
                pauseButton.visibility = View.VISIBLE
                deleteButton.visibility = View.VISIBLE
                timerText.visibility = View.VISIBLE
                timerEditTextLayout.visibility = View.GONE
            }
            2 -> {
                startButton.visibility = View.VISIBLE
                resumeButton.visibility = View.GONE
                pauseButton.visibility = View.GONE
                deleteButton.visibility = View.GONE
                timerText.visibility = View.GONE
                timerEditTextLayout.visibility = View.VISIBLE
            }
        }
    }

    private fun handleError(error: Boolean) {
        // False does nothing; true shows a short toast and leaves through the disconnect action to
        // the scanner.
        if (error) {
            Toast.makeText(requireContext(), getString(R.string.error_toast_title),
                Toast.LENGTH_SHORT).show()
            findNavController().navigate(R.id.action_disconnect_navigate_to_scanner)
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments; all setup happens in the lifecycle methods
         * above.
         */
        fun newInstance() = TimerFragment()
    }
}
