package com.example.nixieclock

import android.view.View
import com.example.nixieclock.backend.characteristics.StatusCharacteristics
import com.example.nixieclock.backend.datatransfer.ClockDate
import com.norlenex.kable.State
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1, start; the README's start command runs connectOpensTheStatusScreen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startOpensOnTheScannerWithoutTheBottomBar() {
        val activity = launch()
        assertEquals(R.id.scanner, activity.destination)
        assertEquals(View.GONE, activity.view<View>(R.id.nav_view).visibility)
    }

    @Test
    fun connectOpensTheStatusScreen() {
        val activity = connectTo()
        assertEquals(State.Connected, activity.deviceState())
        assertEquals(R.id.statusFragment, activity.destination)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.nav_view).visibility)
        val clock = ClockDate.fromByteArray(activity.read(StatusCharacteristics.timeCharacteristic))
        assertEquals("%02d:%02d:%02d".format(clock.hour, clock.minute, clock.second), activity.text(R.id.status_time))
        println("Status screen of the simulated clock: ${activity.text(R.id.status_time)}  ${activity.text(R.id.status_date)}")
    }
}
