/*
 * Runs MainActivity under Robolectric through start, scan, connect, disconnect and bottom bar
 * navigation, using helpers that click views and then idle the main looper. Each test first sets
 * the Bluetooth and permission state it needs, because the scan button branches on them. With
 * Bluetooth off it starts an enable request, and without location permission it asks for it. Rows
 * appear only when both are ready.
 */
package com.example.nixieclock

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.lifecycle.asLiveData
import com.example.nixieclock.backend.characteristics.StatusCharacteristics
import com.example.nixieclock.backend.datatransfer.ClockDate
import com.norlenex.kable.State
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Jobs 1, 2, 3, 10 and 12: start, scan, connect, disconnect and move between screens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startOpensOnTheScannerWithoutTheBottomBar() {
        val activity = launch()
        assertEquals(R.id.scanner, activity.destination)
        // The bottom bar stays hidden until a device is connected.
        assertEquals(View.GONE, activity.view<View>(R.id.nav_view).visibility)
    }

    @Test
    fun scanAsksToEnableBluetoothWhenItIsOff() {
        val activity = launch()
        activity.click(R.id.start_scan)
        // Without phoneReady the adapter is not enabled, so the scan starts the system enable
        // request instead of scanning.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(0, activity.rows().size)
    }

    @Test
    fun scanAsksForLocationPermissionAndExplainsADenial() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val activity = launch()
        activity.click(R.id.start_scan)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        // With a rationale to show, a denial opens the explanatory dialog checked below.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        // Feeds the denial straight into the activity's result callback, using the request code
        // the activity issued.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(activity.getString(R.string.bluetooth_permission_denied_title), dialog.title)
        assertEquals(activity.getString(R.string.bluetooth_permission_denied_message), dialog.message)
        assertEquals(0, activity.rows().size)
    }

    @Test
    fun scanListsEachDeviceOnceUntilStopped() {
        phoneReady()
        val activity = launch()
        activity.click(R.id.start_scan)
        // The devices advertise repeatedly during these three simulated seconds, yet each appears
        // once, in first-seen order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // three rounds of advertisements
        assertEquals(listOf("Nixie Clock", "Fitness Band"), activity.rows().map { it.text.toString() })
        assertEquals(View.VISIBLE, activity.view<View>(R.id.scanning_bar).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.start_scan).visibility)

        activity.click(R.id.stop_scan)
        // INVISIBLE rather than GONE, so the bar keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.view<View>(R.id.scanning_bar).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.start_scan).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.stop_scan).visibility)
    }

    @Test
    fun connectOpensTheStatusScreen() {
        val activity = connectTo()
        assertEquals(State.Connected, activity.deviceState())
        assertEquals(R.id.statusFragment, activity.destination)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.nav_view).visibility)
        // The expected text is decoded from the clock's own bytes, so the check holds for whatever
        // time the simulated clock reports.
        val clock = ClockDate.fromByteArray(activity.read(StatusCharacteristics.timeCharacteristic))
        assertEquals("%02d:%02d:%02d".format(clock.hour, clock.minute, clock.second), activity.text(R.id.status_time))
        println("Status screen of the simulated clock: ${activity.text(R.id.status_time)}  ${activity.text(R.id.status_date)}")
    }

    @Test
    fun aDeviceWithoutTheClockServicesNeverConnects() {
        val activity = connectTo("Fitness Band")
        // This device advertises but lacks the clock's services, so the state ends as Disconnected
        // rather than Connected.
        assertTrue(activity.deviceState() is State.Disconnected)
    }

    @Test
    fun disconnectGoesBackToTheScannerAndAllowsANewConnection() {
        val activity = connectTo()
        shadowOf(activity).clickMenuItem(R.id.disconnect)
        idle()
        assertEquals(R.id.scanner, activity.destination)
        // No previous entry means the scanner is the root of the back stack, so Back cannot return
        // to a screen of the old connection.
        assertNull(activity.navController.previousBackStackEntry)
        assertTrue(activity.deviceState() is State.Disconnected)

        activity.tapDevice()
        assertEquals(State.Connected, activity.deviceState())
        assertEquals(R.id.statusFragment, activity.destination)

        // Observing forever keeps the LiveData active, so it records the state after the link
        // drops without any screen collecting it.
        val seen = activity.device.state.asLiveData().apply { observeForever {} }
        runBlocking { activity.device.peripheral!!.disconnect() } // the link drops on its own
        idle()
        assertTrue(seen.value is State.Disconnected)
    }

    @Test
    fun bottomBarMovesBetweenTheMainScreensAndUpActsAsBack() {
        val activity = connectTo()
        for (id in listOf(R.id.alarmFragment, R.id.stopwatchFragment, R.id.timerFragment, R.id.settingsFragment, R.id.statusFragment)) {
            activity.open(id)
            assertEquals(id, activity.destination)
        }
        activity.open(R.id.settingsFragment)
        activity.tapPreference("time")
        assertEquals(R.id.setTimeFragment, activity.destination)
        // Up from the set-time screen returns to settings and leaves the connection open.
        activity.onSupportNavigateUp()
        idle()
        assertEquals(R.id.settingsFragment, activity.destination)
        assertEquals(State.Connected, activity.deviceState())
    }
}
