/*
 * Manages one Bluetooth Low Energy link from the phone to a desktop app and reports progress to
 * two screen callbacks, one for the devices screen and one for the control screen. connectToDevice
 * opens the GATT connection and watches its state. On connect it looks up the service and its
 * characteristics, reads the desktop info and passes it to checkInfoData. checkInfoData validates
 * that info, checks the desktop version, writes a connect request carrying the phone's name and,
 * once accepted, forwards note notifications. Each public operation first runs
 * checkIfPermissionsGranted, and all BLE work runs in coroutines launched in the caller's scope.
 */
package com.selmetra.android.helpers

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.selmetra.android.R
import com.selmetra.android.data.BleConstants
import com.selmetra.android.data.blelistener.BleCSListenerData
import com.selmetra.android.data.blelistener.BleCSListenerType
import com.selmetra.android.data.blelistener.BleDSListenerData
import com.selmetra.android.data.blelistener.BleDSListenerType
import com.selmetra.android.data.blelistener.BleErrorInfo
import com.selmetra.android.data.blelistener.BleNotesInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.client.main.service.ClientBleGattCharacteristic
import no.nordicsemi.android.kotlin.ble.core.ServerDevice
import no.nordicsemi.android.kotlin.ble.core.data.BleWriteType
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray
import no.nordicsemi.android.kotlin.ble.core.errors.GattOperationException

class BleManager {
    companion object {
        private var cachedManager: BleManager? = null

        /**
         * Creates the manager on the first call and returns that same instance on every later
         * call.
         */
        fun getInstance(): BleManager {
            if (cachedManager == null) {
                cachedManager = BleManager()
            }
            return cachedManager!!
        }
    }

    /**
     * Set by connectToDevice and cleared inside disconnect's coroutine, so a null value marks a
     * GATT the app has closed itself.
     */
    private var gatt: ClientBleGatt? = null

    /**
     * Set by the screens and invoked from coroutines in whatever scope the caller passes in.
     */
    var devicesScreenListener: ((data: BleDSListenerData) -> Unit)? = null
    var controlScreenListener: ((data: BleCSListenerData) -> Unit)? = null

    private var infoCharacteristic: ClientBleGattCharacteristic? = null
    private var writeCharacteristic: ClientBleGattCharacteristic? = null
    private var laserpointerCharacteristic: ClientBleGattCharacteristic? = null
    private var notesCharacteristic: ClientBleGattCharacteristic? = null

    /**
     * Becomes true only after the connect request write succeeds, and connectToDevice resets it
     * for each new connection.
     */
    private var wasAlreadyAccepted: Boolean = false
    /**
     * Reset at the start of each connection and set only by checkDesktopVersion, so it is only
     * meaningful after the info characteristic has been handled.
     */
    var isDesktopOutdated: Boolean = false

    private val versionSeparator = '.'

    // Compares the desktop version part by part against the minimum version for its operating system.
    private fun checkDesktopVersion(currentVersionString: String, desktopSystem: String) {
        try {
            // An operating system other than the four listed names keeps "0.0", so no version can
            // fall below it.
            var minVersionString = "0.0"

            when (desktopSystem.lowercase()) {
                "windows", "win" -> {
                    minVersionString = "1.5.3"
                }
                "macos", "mac" -> {
                    minVersionString = "1.7.3"
                }
            }

            val current = currentVersionString.split(versionSeparator)
            val min = minVersionString.split(versionSeparator)

            val defaultMin = "0"

            // Loop bound is the larger part count minus one. Once the minimum runs out of parts
            // the loop stops, so extra trailing parts of the current version never matter.
            val size = if (current.size > min.size) {
                current.size
            } else {
                min.size
            } - 1

            for (i in 0..size) {
                if (min.size - 1 < i) {
                    break
                }

                // A shorter current version counts as outdated only if a remaining minimum part is
                // not "0". For example, "1.5" against "1.5.3" reaches i = 2 with no current part,
                // finds "3" and sets the flag, while "1.7" against "1.7.0" does not.
                if (current.size - 1 < i) {
                    for (j in i until min.size) {
                        if (min[j] != defaultMin) {
                            isDesktopOutdated = true
                        }
                    }

                    break
                }

                // The first part that differs decides the result: "1.6.0" against "1.5.3" stops at
                // i = 1 because 6 > 5, leaving the flag false.
                if (current[i].toInt() < min[i].toInt()) {
                    isDesktopOutdated = true
                    break
                }

                if (current[i].toInt() > min[i].toInt()) {
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkInfoData(
        context: Context,
        scope: CoroutineScope,
        byteArray: DataByteArray?
    ) {
        // Missing permissions or disabled Bluetooth or location end the connection, and the
        // devices screen is notified by the check itself.
        if (!checkIfPermissionsGranted(context, scope)) {
            disconnect(context, scope)
            return
        }

        if (byteArray == null) {
            disconnect(context, scope)
            devicesScreenListener?.invoke(
                BleDSListenerData(
                    BleDSListenerType.ERROR, BleErrorInfo(R.string.error_desktop_data_empty)
                )
            )
            return
        }

        // Desktop info consists of three parts: identifier, version and operating system.
        val split = String(byteArray.value, Charsets.UTF_8).split("\$split\$")

        val isOldVersion = split[0].startsWith("")

        // Data that does not split into exactly three parts is reported as not being a desktop.
        if (split.size != 3 || (!isOldVersion && !split[0].startsWith("SelmeTraDesktop"))) {
            disconnect(context, scope)
            devicesScreenListener?.invoke(
                BleDSListenerData(
                    BleDSListenerType.ERROR, BleErrorInfo(R.string.error_not_ppt_destop)
                )
            )
            return
        }

        val currentVersionString = split[1]

        try {
            // Only versions made of digit groups joined by the separator, such as "1.5.3", are
            // compared; any other text leaves isDesktopOutdated false.
            if (currentVersionString.matches(Regex("\\d+(${Regex.escape(versionSeparator.toString())}\\d+)*"))) {
                checkDesktopVersion(currentVersionString, split[2])
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val deviceName = try {
            // Up to Android S the name is read from the secure "bluetooth_name" setting, and on
            // newer versions from the global device name. A null or empty result, or any
            // exception, falls back to the unknown string.
            val systemDeviceName =
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) Settings.Secure.getString(
                    context.contentResolver,
                    "bluetooth_name"
                )
                else Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)

            if (systemDeviceName == null) {
                context.getString(R.string.unknown)
            } else {
                if (systemDeviceName.isEmpty()) {
                    context.getString(R.string.unknown)
                } else {
                    systemDeviceName
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            context.getString(R.string.unknown)
        }

        val data = if (isOldVersion) {
            deviceName
        } else {
            "connect\$split\$${deviceName}"
        }

        scope.launch {
            // writeCharacteristic is assigned during service discovery, so it is null here only if
            // checkInfoData runs without a successful lookup.
            if (writeCharacteristic == null) {
                disconnect(context, scope)
                devicesScreenListener?.invoke(
                    BleDSListenerData(
                        BleDSListenerType.ERROR,
                        BleErrorInfo(R.string.error_write_characteristic_null)
                    )
                )
                return@launch
            }

            // A failed GATT write means the desktop rejected the connection request.
            try {
                writeCharacteristic?.write(
                    DataByteArray(
                        data.toByteArray(Charsets.UTF_8)
                    )
                )
            } catch (e: GattOperationException) {
                disconnect(context, scope)
                devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.CONNECTION_REJECTED))
                return@launch
            } catch (e: Exception) {
                disconnect(context, scope)
                devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.ERROR, BleErrorInfo(null, e)))
                return@launch
            }

            // Marking the link accepted stops a later disconnection from raising DISCONNECTED on
            // the devices screen, while the control screen is still told.
            devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.CONNECTION_ACCEPTED))
            wasAlreadyAccepted = true

            try {
                // Notes are optional: with no notes characteristic nothing is collected. Each
                // notification is passed to the control screen as one chunk, and collection lives
                // as long as the given scope.
                notesCharacteristic?.getNotifications()?.onEach {
                    controlScreenListener?.invoke(
                        BleCSListenerData(
                            BleCSListenerType.NOTE_CHUNK_RECEIVED,
                            BleNotesInfo(it.value)
                        )
                    )
                }?.launchIn(scope)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun checkIfPermissionsGranted(
        context: Context,
        scope: CoroutineScope,
    ): Boolean {
        // From Android S, scanning and connecting each need their own runtime permission in
        // addition to fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The GATT disconnect and the PERMISSION_MISSING event happen later in a
                // coroutine, but false is returned at once.
                scope.launch {
                    if (gatt?.isConnected == true) {
                        gatt?.disconnect()
                    }

                    devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.PERMISSION_MISSING))
                }

                return false
            }
        }

        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            scope.launch {
                if (gatt?.isConnected == true) {
                    gatt?.disconnect()
                }

                devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.PERMISSION_MISSING))
            }

            return false
        }

        // If the adapter cannot be queried, the exception is printed and the check passes rather
        // than failing.
        try {
            val bluetoothManager: BluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothEnabled = bluetoothManager.adapter.isEnabled

            if (!bluetoothEnabled) {
                devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.BLUETOOTH_OR_GPS_DISABLED))
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            // Location counts as enabled if either the GPS or the network provider is on.
            if (!gpsEnabled && !networkEnabled) {
                devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.BLUETOOTH_OR_GPS_DISABLED))
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    fun connectToDevice(context: Context, scope: CoroutineScope, device: ServerDevice) {
        if (!checkIfPermissionsGranted(context, scope)) return

        // Flags are cleared before connecting so results from an earlier desktop do not carry
        // over.
        wasAlreadyAccepted = false
        isDesktopOutdated = false

        scope.launch {
            gatt = ClientBleGatt.connect(
                context,
                device,
                scope,
            )

            // Every connection state change is collected for the lifetime of the scope, so the
            // STATE_CONNECTED handling below runs again on each reconnect.
            gatt?.connectionStateWithStatus?.onEach {
                when (it?.state) {
                    GattConnectionState.STATE_CONNECTED -> {
                        try {
                            // Any exception from discovery, lookup or the read lands in the catch
                            // below, which disconnects and reports the exception.
                            val service = gatt?.discoverServices()?.findService(BleConstants.SERVICE_UUID)

                            if (service == null) {
                                disconnect(context, scope)
                                devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.ERROR,
                                    BleErrorInfo(R.string.error_service_not_found)))
                                return@onEach
                            }

                            infoCharacteristic = service.findCharacteristic(BleConstants.READ_CHARACTERISTIC_UUID)
                            writeCharacteristic = service.findCharacteristic(BleConstants.WRITE_CHARACTERISTIC_UUID)
                            laserpointerCharacteristic = service.findCharacteristic(BleConstants.WRITE_NO_RESPONSE_CHARACTERISTIC_UUID)
                            notesCharacteristic = service.findCharacteristic(BleConstants.NOTES_CHARACTERISTIC_UUID)

                            // The info, write and laser pointer characteristics are required, but
                            // the notes characteristic is not checked.
                            if (infoCharacteristic == null
                                || writeCharacteristic == null
                                || laserpointerCharacteristic == null) {
                                disconnect(context, scope)
                                devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.ERROR,
                                    BleErrorInfo(R.string.error_characteristics_not_found)))
                                return@onEach
                            }

                            // The read happens in this collector's coroutine, and the result,
                            // possibly null, is validated by checkInfoData.
                            val byteArray = infoCharacteristic?.read()

                            checkInfoData(context, scope, byteArray)
                        } catch (e: Exception) {
                            disconnect(context, scope)
                            devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.ERROR,
                                BleErrorInfo(null, e)))
                        }
                    }

                    GattConnectionState.STATE_DISCONNECTED -> {
                        // A GATT the app closed itself (disconnect() clears gatt) adds no alert to its own.
                        if (!wasAlreadyAccepted && gatt != null) {
                            devicesScreenListener?.invoke(BleDSListenerData(BleDSListenerType.DISCONNECTED))
                        }

                        controlScreenListener?.invoke(BleCSListenerData(BleCSListenerType.DISCONNECTED))
                    }

                    else -> {}
                }
            }?.launchIn(scope)
        }
    }

    /**
     * Safe to call repeatedly. The permission check may also send a PERMISSION_MISSING or
     * BLUETOOTH_OR_GPS_DISABLED event to the devices screen.
     */
    fun disconnect(context: Context, scope: CoroutineScope) {
        // With Bluetooth, location or a permission missing the GATT is still closed and cleared.
        val permissionsGranted = checkIfPermissionsGranted(context, scope)

        scope.launch {
            // The disconnect request is sent only to a connected GATT with permissions present,
            // but close and clearing happen in every case.
            if (permissionsGranted && gatt?.isConnected == true) {
                gatt?.disconnect()
            }

            gatt?.close()
            gatt = null
        }
    }

    /**
     * Sends one UTF-8 message to the laser pointer characteristic. Before a connection the
     * characteristic is null and nothing is sent.
     */
    fun sendLaserpointerMessage(
        context: Context,
        scope: CoroutineScope,
        message: String
    ) {
        if (!checkIfPermissionsGranted(context, scope)) return

        scope.launch {
            try {
                // NO_RESPONSE skips the acknowledgement, so failures the desktop would report are
                // not seen. Local failures are only printed.
                laserpointerCharacteristic?.write(
                    DataByteArray(
                        message.toByteArray(Charsets.UTF_8)
                    ),
                    BleWriteType.NO_RESPONSE,
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes one UTF-8 message to the write characteristic. Because the write uses the default
     * write type, it waits for the desktop's response, but any failure is only printed and never
     * reaches a listener.
     */
    fun sendMessage(
        context: Context,
        scope: CoroutineScope,
        message: String
    ) {
        if (!checkIfPermissionsGranted(context, scope)) return

        scope.launch {
            try {
                writeCharacteristic?.write(
                    DataByteArray(
                        message.toByteArray(Charsets.UTF_8)
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
