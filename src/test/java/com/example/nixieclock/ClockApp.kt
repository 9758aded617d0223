package com.example.nixieclock

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norlenex.kable.Characteristic
import com.norlenex.kable.State
import com.norlenex.kable.WriteType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/* Drives MainActivity as a user does, on the stand-in's simulated devices; Robolectric plays the phone. */

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun launch(app: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity = app.setup().get()

/** Another app is shown long enough for the screens' flows to stop, then this one again. */
fun ActivityController<MainActivity>.backgroundAndBack(whileAway: () -> Unit = {}) {
    pause().stop()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    whileAway()
    restart().resume()
    idle()
}

fun phoneReady() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
}

fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

fun MainActivity.click(id: Int) {
    view<View>(id).performClick()
    idle()
}

/** The scan list's rows, laid out. */
fun MainActivity.rows(): List<TextView> {
    val list = view<RecyclerView>(R.id.scan_results_recycler)
    val spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
    list.measure(spec, spec)
    list.layout(0, 0, 1000, 1000)
    return (0 until list.childCount).map { list.getChildAt(it) as TextView }
}

val MainActivity.navController get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

val MainActivity.destination get() = navController.currentDestination!!.id

val MainActivity.screen: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

val MainActivity.device get() = ViewModelProvider(this)[DeviceViewModel::class.java]

/** The connection state that DeviceViewModel last gave, or null when it gave none. */
fun MainActivity.deviceState(): State? = runBlocking { withTimeoutOrNull(200) { device.state.first() } }

/** Scans and taps the named device's row. */
fun MainActivity.tapDevice(name: String = "Nixie Clock") {
    click(R.id.start_scan)
    rows().first { it.text == name }.performClick()
    idle()
}

/** Launches the app, scans and taps the named device's row. */
fun connectTo(name: String = "Nixie Clock", app: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity {
    phoneReady()
    return launch(app).apply { tapDevice(name) }
}

/** Taps a bottom bar item. */
fun MainActivity.open(id: Int) {
    view<BottomNavigationView>(R.id.nav_view).selectedItemId = id
    idle()
}

fun MainActivity.tapPreference(key: String) {
    (screen as PreferenceFragmentCompat).findPreference<Preference>(key)!!.performClick()
    idle()
}

fun <T : Dialog> confirm(set: T.() -> Unit) {
    @Suppress("UNCHECKED_CAST") val dialog = ShadowDialog.getLatestDialog() as T
    dialog.set()
    (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** What the simulated clock holds. */
fun MainActivity.read(characteristic: Characteristic): ByteArray = runBlocking { device.peripheral!!.read(characteristic) }

/** The clock takes a new value and notifies the app of it. */
fun MainActivity.clockSets(characteristic: Characteristic, data: ByteArray) {
    runBlocking { device.peripheral!!.write(characteristic, data, WriteType.WithResponse) }
    idle()
}
