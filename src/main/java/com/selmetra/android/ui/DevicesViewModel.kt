/*
 * Scans for Bluetooth Low Energy peripherals that advertise one service UUID and exposes the found
 * devices and screen flags to the UI as read-only state flows. A chosen device is handed to the
 * shared BleManager for connecting. BleManager reports back through the callback registered by
 * setListener, and bleListenerInvoked turns each report into flag changes or an alert. Each
 * private MutableStateFlow is written only here and read through its public StateFlow twin.
 * scanForDevices starts a scan only after BleManager confirms that the permissions are granted.
 */
package com.selmetra.android.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelUuid
import androidx.core.app.ActivityCompat
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selmetra.android.R
import com.selmetra.android.data.AlertInfo
import com.selmetra.android.data.BleConstants
import com.selmetra.android.data.blelistener.BleDSListenerData
import com.selmetra.android.data.blelistener.BleDSListenerType
import com.selmetra.android.data.blelistener.BleErrorInfo
import com.selmetra.android.helpers.BleManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import no.nordicsemi.android.kotlin.ble.core.ServerDevice
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanFilter
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScannerSettings
import no.nordicsemi.android.kotlin.ble.core.scanner.FilteredServiceUuid
import no.nordicsemi.android.kotlin.ble.scanner.BleScanner
import no.nordicsemi.android.kotlin.ble.scanner.aggregator.BleScanResultAggregator
import no.nordicsemi.android.kotlin.ble.scanner.errors.ScanFailedError
import no.nordicsemi.android.kotlin.ble.scanner.errors.ScanningFailedException

class DevicesViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the latest aggregated scan result; it is cleared at the start of every scan so devices
     * from an earlier scan do not linger.
     */
    private val _devices: MutableStateFlow<List<ServerDevice>> = MutableStateFlow(emptyList())
    val devices: StateFlow<List<ServerDevice>> = _devices.asStateFlow()

    /**
     * Stays true for about one second after a scan starts, not for the whole life of the scan.
     */
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /**
     * Set just before BleManager.connectToDevice is called, and reset to false by every listener
     * outcome.
     */
    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()

    /**
     * Set on CONNECTION_ACCEPTED and cleared only by resetShowControlPageBool; while it is true,
     * DISCONNECTED reports raise no alert.
     */
    private val _showControlPage = MutableStateFlow(false)
    val showControlPage: StateFlow<Boolean> = _showControlPage.asStateFlow()

    /**
     * Null means no alert is shown; hideAlert resets it, and a newer error overwrites one the user
     * has not yet seen.
     */
    private val _alertInfo = MutableStateFlow<AlertInfo?>(null)
    val alertInfo: StateFlow<AlertInfo?> = _alertInfo.asStateFlow()

    private val _permissionsMissing = MutableStateFlow(false)
    val permissionsMissing: StateFlow<Boolean> = _permissionsMissing.asStateFlow()

    private val _bleOrGpsDisabled = MutableStateFlow(false)
    val bleOrGpsDisabled: StateFlow<Boolean> = _bleOrGpsDisabled.asStateFlow()

    /**
     * Raised from the "guide_shown" DataStore flag read in init and cleared by guideShown.
     */
    private val _showGuide = MutableStateFlow(false)
    val showGuide: StateFlow<Boolean> = _showGuide.asStateFlow()

    /**
     * Shared singleton, so connection state and the registered listener are not owned by this view
     * model.
     */
    private val bleManager = BleManager.getInstance()

    private val scanner = BleScanner(application.applicationContext)

    /**
     * The aggregator of the latest scan; its results carry each device's scan data, whose last RSSI
     * gives the signal level.
     */
    private var aggregator = BleScanResultAggregator()

    /**
     * Handle to the running scan flow, which connectToDevice cancels before a connection attempt and
     * the next scan cancels before it starts.
     */
    private var scanJob: Job? = null

    init {
        viewModelScope.launch {
            // collectLatest keeps watching preferences for the life of the view model. A missing
            // key counts as not shown, so the guide appears on first run. This collector only ever
            // turns the flag on.
            application.applicationContext.dataStore.data.collectLatest { preferences ->
                if (preferences[booleanPreferencesKey("guide_shown")] != true) {
                    _showGuide.value = true
                }
            }
        }
    }

    /**
     * Every branch moves its state writes into viewModelScope and clears isConnecting, so no
     * outcome leaves a spinner running.
     */
    private fun bleListenerInvoked(data: BleDSListenerData) {
        when (data.type) {
            BleDSListenerType.ERROR -> {
                // The cast assumes an ERROR report always carries a BleErrorInfo; any other
                // payload throws ClassCastException here.
                val bleErrorInfo = data.info as BleErrorInfo
                viewModelScope.launch {
                    _isConnecting.value = false
                    val context = getApplication<Application>().applicationContext
                    val exception = bleErrorInfo.exception
                    val errorTitle = context.resources.getString(
                        R.string.connection_failed_title
                    )
                    // The description is chosen in this order: the exception's localized message,
                    // then its stack trace if it has no message, then the string resource named by
                    // BleErrorInfo, then the generic connection-failed text. For example, an
                    // exception with a null message yields its stack trace.
                    val errorDescription = exception?.localizedMessage ?: (if (exception != null) {
                        exception.stackTraceToString()
                    } else {
                        context.resources.getString(
                            bleErrorInfo.errorMessageId ?: R.string.connection_failed_description
                        )
                    })
                    _alertInfo.value = AlertInfo(errorTitle, errorDescription)
                }
            }
            BleDSListenerType.DISCONNECTED -> {
                // Checked synchronously before launching, so a disconnect that arrives after the
                // control page was shown produces no alert here.
                if (showControlPage.value) {
                    return
                }
                viewModelScope.launch {
                    _isConnecting.value = false
                    val context = getApplication<Application>().applicationContext
                    val errorTitle = context.resources.getString(
                        R.string.connection_failed_title
                    )
                    val errorDescription = context.resources.getString(
                        R.string.connection_failed_description
                    )
                    _alertInfo.value = AlertInfo(errorTitle, errorDescription)
                }
            }
            BleDSListenerType.BLUETOOTH_OR_GPS_DISABLED -> {
                viewModelScope.launch {
                    _isConnecting.value = false
                    _bleOrGpsDisabled.value = true
                }
            }
            BleDSListenerType.CONNECTION_ACCEPTED -> {
                viewModelScope.launch {
                    _isConnecting.value = false
                    _showControlPage.value = true
                }
            }
            BleDSListenerType.CONNECTION_REJECTED -> {
                viewModelScope.launch {
                    _isConnecting.value = false
                    val context = getApplication<Application>().applicationContext
                    val errorTitle = context.resources.getString(
                        R.string.connection_rejected_title
                    )
                    val errorDescription = context.resources.getString(
                        R.string.connection_rejected_description
                    )
                    _alertInfo.value = AlertInfo(errorTitle, errorDescription)
                }
            }
            BleDSListenerType.PERMISSION_MISSING -> {
                viewModelScope.launch {
                    _isConnecting.value = false
                    _permissionsMissing.value = true
                }
            }
        }
    }

    /**
     * Cancels any running scan first so scanning and connecting do not overlap, then raises
     * isConnecting; the outcome arrives later through bleListenerInvoked.
     */
    fun connectToDevice(device: ServerDevice) {
        val context = getApplication<Application>().applicationContext
        viewModelScope.launch {
            try {
                scanJob?.cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            _isConnecting.value = true
            // viewModelScope is passed along, so coroutines BleManager launches in it end when
            // this view model is cleared.
            bleManager.connectToDevice(context, viewModelScope, device)
        }
    }

    /**
     * Only clears the in-memory flag; nothing is written to DataStore here.
     */
    fun guideShown() {
        viewModelScope.launch {
            _showGuide.value = false
        }
    }

    fun hideAlert() {
        viewModelScope.launch {
            _alertInfo.value = null
        }
    }

    /**
     * Takes the result map of a permission request. If every entry is granted it clears the
     * missing flag and rescans; an empty map also lands here, because all is true on an empty map.
     * Otherwise it looks for a permission the user has denied permanently and opens this app's
     * settings page.
     */
    fun onPermissionStateUpdated(context: Context, permissions: Map<String, Boolean>) {
        val permissionsGranted = permissions.all { it.value }
        if (permissionsGranted) {
            viewModelScope.launch {
                _permissionsMissing.value = false
                scanForDevices()
            }
        } else if (permissions.isNotEmpty()) {
            permissions.forEach {
                // The context must be an Activity; any other Context makes this cast throw.
                val activity = context as Activity
                // Permission denied permanently: send the user to the app settings once
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, it.key) && activity.checkSelfPermission(it.key) != PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    )
                    context.startActivity(intent)
                    return
                }
            }
        }
    }

    fun resetShowControlPageBool() {
        viewModelScope.launch {
            _showControlPage.value = false
        }
    }

    /**
     * Starts a filtered scan and streams aggregated results into devices. It returns early with no
     * state change when BleManager reports missing permissions.
     */
    fun scanForDevices() {
        val context = getApplication<Application>().applicationContext
        if (!bleManager.checkIfPermissionsGranted(context, viewModelScope)) {
            return
        }

        viewModelScope.launch {
            _isScanning.value = true
        }

        // Only advertisers of BleConstants.SERVICE_UUID pass this filter, so other BLE devices
        // never reach devices.
        val filter = BleScanFilter(
            serviceUuid = FilteredServiceUuid(ParcelUuid(BleConstants.SERVICE_UUID))
        )

        // Bonded devices that are not currently advertising are left out of the results.
        val settings = BleScannerSettings(includeStoredBondedDevices = false)

        // A new aggregator is made per scan, so its device list starts empty each time. It merges
        // repeated advertisements into one entry per device and emits the whole list.
        aggregator = BleScanResultAggregator()

        viewModelScope.launch {
            _bleOrGpsDisabled.value = false

            _devices.value = emptyList()

            scanJob?.cancel()
            // launchIn starts collection in viewModelScope and returns at once. The coroutine then
            // moves on to the delay while the scan keeps running until it is cancelled or the
            // scope ends.
            scanJob = scanner
                .scan(listOf(filter), settings)
                .map {
                    aggregator.aggregateDevices(it)
                }
                .onEach {
                    _devices.value = it
                }
                .catch {
                    // Failures are sorted here. An already-started scan is ignored. A registration
                    // failure gets its own alert, and any other scan error or non-scanner
                    // exception gets a generic alert with its message or stack trace. In every
                    // case the flow stops after catch.
                    if (it is ScanningFailedException) {
                        when (it.errorCode) {
                            // Another scan is already active, so nothing is shown to the user.
                            ScanFailedError.SCAN_FAILED_ALREADY_STARTED -> {
                                return@catch
                            }
                            ScanFailedError.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                                viewModelScope.launch {
                                    val errorTitle = context.resources.getString(
                                        R.string.bluetooth_register_failed_title
                                    )
                                    val errorDescription = context.resources.getString(
                                        R.string.bluetooth_register_failed_description
                                    )
                                    _alertInfo.value = AlertInfo(errorTitle, errorDescription)
                                }
                                return@catch
                            }
                            else -> {
                                viewModelScope.launch {
                                    val errorTitle =
                                        context.resources.getString(R.string.error_occured)
                                    val errorDescription =
                                        it.localizedMessage ?: it.stackTraceToString()
                                    _alertInfo.value = AlertInfo(errorTitle, errorDescription)
                                }
                                return@catch
                            }
                        }
                    } else {
                        viewModelScope.launch {
                            val errorTitle = context.resources.getString(R.string.error_occured)
                            val errorDescription = it.localizedMessage ?: it.stackTraceToString()
                            _alertInfo.value = AlertInfo(errorTitle, errorDescription)
                        }
                    }
                }
                .launchIn(viewModelScope)

            // isScanning covers only this fixed one-second window, not the scan itself, which
            // keeps going.
            delay(1000L)
            _isScanning.value = false
        }
    }

    /**
     * Maps the device's last RSSI to a level from 0 to 4: -100 dBm or weaker is 0, -60 dBm or
     * stronger is 4, a device without scan data is 0.
     */
    fun getSignalLevel(device: ServerDevice): Int {
        val rssi = aggregator.results.firstOrNull { it.device == device }?.lastScanResult?.rssi ?: -127
        return ((rssi + 100) / 10).coerceIn(0, 4)
    }

    fun setListener() {
        // Registers bleListenerInvoked as BleManager's devices-screen callback; it is the only
        // path by which connection results reach this view model's flows.
        bleManager.devicesScreenListener = { data ->
            bleListenerInvoked(data)
        }
    }
}
