/*
 * Runs a Bluetooth scan screen. The start and stop buttons call ScannerViewModel, and the fragment
 * observes that view model's advertisements and scan status as LiveData to refresh the list, the
 * buttons and the progress bar. Tapping a row stops the scan, asks the activity-scoped
 * DeviceViewModel to create a device from that advertisement, and then navigates on. Before a scan
 * starts, the fragment checks that Bluetooth is on and location permission is held, and asks the
 * system for whichever is missing. Both view models are assigned in onActivityCreated, after
 * onCreateView has built the click lambdas, which read them only when run.
 */
package com.example.nixieclock.ui.scanner

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.example.nixieclock.DeviceViewModel
import com.example.nixieclock.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.norlenex.kable.Advertisement

class ScannerFragment : Fragment() {

    companion object {
        fun newInstance() = ScannerFragment()
    }

    private lateinit var viewModel: ScannerViewModel
    private lateinit var adapter: ScanAdapter
    private lateinit var deviceViewModel: DeviceViewModel

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.scanner_fragment, container, false)
        addListeners(root)


        // This is the row tap handler. The scan stops before the device is created, and the
        // peripheral check only logs, so navigation happens even when the peripheral is null.
        val listener = { advertisement: Advertisement ->

            viewModel.stopScan()
            deviceViewModel.createDevice(advertisement)

            if (deviceViewModel.peripheral == null) {
                Log.v("BLE", "Peripheral was created as null")
            } else {
                Log.v("BLE", "Peripheral was created successfully")
            }
            findNavController().navigate(R.id.action_connect_device_navigate_to_main)


        }

        adapter = ScanAdapter(listener).apply {
            // RecyclerView needs this to use ScanAdapter.getItemId, which maps each address to a
            // Long.
            setHasStableIds(true)
        }

        ((root.findViewById<View>(R.id.scan_results_recycler) as RecyclerView).apply {
            adapter = this@ScannerFragment.adapter
            // A vertical list, with a divider between rows.
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        })

        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu below is not called.
        setHasOptionsMenu(true)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes any items already in the menu, so this screen shows no options.
        menu.clear()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This view model is scoped to the fragment. DeviceViewModel is scoped to the activity, so
        // other fragments of that activity share it.
        viewModel = ViewModelProvider(this).get(ScannerViewModel::class.java)
        deviceViewModel = ViewModelProvider(requireActivity()).get(DeviceViewModel::class.java)
        // Runs each time onActivityCreated runs, before the scan flows are observed.
        deviceViewModel.makeSureDeviceIsDisconnected()

        // The observers are tied to the view lifecycle, so they stop with the view that
        // onCreateView built and are added again for each new view.
        viewModel.advertisements
                .asLiveData()
                .observe(viewLifecycleOwner, Observer { advertisements ->
                    adapter.update(advertisements)
                })



        viewModel.scanStatus
                .asLiveData()
                .observe(viewLifecycleOwner, Observer { status ->
                    updateViewWithScanStatus(status)
                })
        // The bar is found through the activity and starts hidden until a Started status shows it.
        val scanProgressBar = activity?.findViewById<ProgressBar>(R.id.scanning_bar) as ProgressBar
        scanProgressBar.visibility = View.GONE
    }

    fun updateViewWithScanStatus(status: ScanStatus){
        val scanProgressBar = activity?.findViewById<ProgressBar>(R.id.scanning_bar) as ProgressBar
        val startScanFab = activity?.findViewById<FloatingActionButton>(R.id.start_scan) as FloatingActionButton
        val stopScanFab =
                activity?.findViewById<FloatingActionButton>(R.id.stop_scan) as FloatingActionButton
        // Started and Stopped swap which button is visible. Stopped sets the bar to INVISIBLE, so
        // it keeps its layout space, while Failed leaves all three views unchanged.
        when (status) {
            ScanStatus.Started -> {
                scanProgressBar.visibility = View.VISIBLE
                startScanFab.visibility = View.GONE
                stopScanFab.visibility = View.VISIBLE
            }
            ScanStatus.Stopped -> {
                scanProgressBar.visibility = View.INVISIBLE
                startScanFab.visibility = View.VISIBLE
                stopScanFab.visibility = View.GONE
            }
            is ScanStatus.Failed -> Unit

        }
    }

    fun addListeners(rootView : View){
        val startScanFab = rootView.findViewById<View>(R.id.start_scan) as FloatingActionButton
        val stopScanFab = rootView.findViewById<View>(R.id.stop_scan) as FloatingActionButton

        // Only the start button goes through the Bluetooth and permission checks; the stop button
        // calls the view model directly.
        startScanFab.setOnClickListener { startScan() }
        stopScanFab.setOnClickListener { viewModel.stopScan() }
    }

    /**
     * These codes tie a system result to the request that caused it; onRequestPermissionsResult
     * matches only LocationPermission.
     */
    private object RequestCode {
        const val EnableBluetooth = 55001
        const val LocationPermission = 55002
    }


    private fun startScan() {
        // The checks run in order, and each tap takes only the first unmet step. For example, with
        // Bluetooth off and no permission, the first tap asks to enable Bluetooth, and once it is
        // on, a later tap asks for location.
        when {
            !isBluetoothEnabled() -> enableBluetooth()
            !requireContext().hasLocationPermission() -> requestLocationPermission()
            else -> viewModel.startScan()
        }
    }

    private fun isBluetoothEnabled(): Boolean = BluetoothAdapter.getDefaultAdapter().isEnabled

    private fun enableBluetooth() =
            startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), RequestCode.EnableBluetooth)

    /**
     * Either location permission is enough here, though requestLocationPermission asks only for
     * the fine one.
     */
    private fun Context.hasLocationPermission(): Boolean =
            hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun Context.hasPermission(permissionType: String): Boolean =
            ContextCompat.checkSelfPermission(this, permissionType) == PackageManager.PERMISSION_GRANTED

    private fun requestLocationPermission() =
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), RequestCode.LocationPermission)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RequestCode.LocationPermission -> {
                // grantResults is indexed in step with permissions.
                permissions.forEachIndexed { index, permission ->
                    val result = grantResults[index]
                    when (permission) {
                        Manifest.permission.ACCESS_FINE_LOCATION -> {
                            // The explanation appears only when fine location was denied and
                            // Android still says a rationale should be shown. A grant starts
                            // nothing here, so the user taps start again.
                            if (result == PackageManager.PERMISSION_DENIED && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                AlertDialog.Builder(requireContext())
                                        .setTitle(getString(R.string.bluetooth_permission_denied_title))
                                        .setMessage(getString(R.string.bluetooth_permission_denied_message))
                                        .setPositiveButton("OK", null)
                                        .show()
                            }
                        }
                    }
                }
            }
        }
    }
}
