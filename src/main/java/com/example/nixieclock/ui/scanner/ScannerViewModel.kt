/*
 * Collects the scanner's advertisements in one coroutine on the view model's scope and folds them
 * into a map keyed by address. It republishes the map's values as a list on a state flow, next to
 * a scan status flow. startScan and stopScan share scanJob and the map, so a restarted scan keeps
 * the devices already found.
 */
package com.example.nixieclock.ui.scanner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norlenex.kable.Advertisement
import com.norlenex.kable.Scanner
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Scans for devices and lists each one once, by address, with its latest advertisement.
 */
class ScannerViewModel : ViewModel() {

    private val scanner = Scanner()
    /**
     * Insertion-ordered, so a device keeps the row position of its first advertisement while later
     * ones replace its value.
     */
    private val found = LinkedHashMap<String, Advertisement>()
    private var scanJob: Job? = null

    private val mutableAdvertisements = MutableStateFlow<List<Advertisement>>(emptyList())
    private val mutableScanStatus = MutableStateFlow<ScanStatus>(ScanStatus.Stopped)

    val advertisements: Flow<List<Advertisement>>
        get() = mutableAdvertisements

    val scanStatus: Flow<ScanStatus>
        get() = mutableScanStatus

    fun startScan() {
        // A second start while collecting opens no second collection; once the job fails or is
        // cancelled it is no longer active, and a new scan may begin.
        if (scanJob?.isActive == true) return
        mutableScanStatus.value = ScanStatus.Started
        scanJob = viewModelScope.launch {
            scanner.advertisements
                .catch { cause -> mutableScanStatus.value = ScanStatus.Failed(cause.message ?: cause.toString()) }
                .collect { advertisement ->
                    found[advertisement.address] = advertisement
                    mutableAdvertisements.value = found.values.toList()
                }
        }
    }

    fun stopScan() {
        scanJob?.cancel()
        mutableScanStatus.value = ScanStatus.Stopped
    }
}
