// Stand-in for the SelmeTra desktop program on the other end of BLE (another machine, so not
// served here), built on the Nordic library's own mock engine
// (no.nordicsemi.android.kotlin.ble:mock, MockEngine). It is our own GattServerAPI, registered
// with MockEngine.registerServer and advertised with MockEngine.advertiseServer under
// BleConstants.SERVICE_UUID and its name, holding one MockBluetoothGattService with the four
// BleConstants characteristics:
//   read                   READ_CHARACTERISTIC_UUID               the info "<identifier>$split$<version>$split$<os>"
//   write with response    WRITE_CHARACTERISTIC_UUID              the connect request, then the commands
//   write without response WRITE_NO_RESPONSE_CHARACTERISTIC_UUID  the laser pointer
//   notify                 NOTES_CHARACTERISTIC_UUID              the presenter notes
// The app's own BleScanner and ClientBleGatt reach it unchanged: the scanner merges
// MockDevices.devices (MockEngine's advertised servers) into every scan, and ClientBleGatt.connect
// takes the MockEngine path when the ServerDevice is a MockServerDevice, which is what the scan
// hands on.
//
// It records every message it receives in order, can refuse the connect request (the first
// command write of a connection is answered with a GATT error status, so the app's write throws
// GattOperationException), can drop the connection, and answers "rn_<n>" with note n of the notes
// it was given: first "<note count>$EOI$" with the start of the note, then the rest in chunks of
// at most MTU - 3 bytes, then "$EOM$". "sr" and "sl" move its current slide. Everything it sends
// comes from what it was given.
package com.selmetra.android.stubs.desktop

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.ParcelUuid
import com.selmetra.android.data.BleConstants
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import no.nordicsemi.android.kotlin.ble.core.ClientDevice
import no.nordicsemi.android.kotlin.ble.core.MockServerDevice
import no.nordicsemi.android.kotlin.ble.core.advertiser.BleAdvertisingConfig
import no.nordicsemi.android.kotlin.ble.core.advertiser.BleAdvertisingData
import no.nordicsemi.android.kotlin.ble.core.advertiser.BleAdvertisingSettings
import no.nordicsemi.android.kotlin.ble.core.data.BleGattConsts
import no.nordicsemi.android.kotlin.ble.core.data.BleGattOperationStatus
import no.nordicsemi.android.kotlin.ble.core.data.BleGattPhy
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState
import no.nordicsemi.android.kotlin.ble.core.data.PhyOption
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray
import no.nordicsemi.android.kotlin.ble.core.wrapper.IBluetoothGattCharacteristic
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattCharacteristic
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattDescriptor
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattService
import no.nordicsemi.android.kotlin.ble.mock.MockEngine
import no.nordicsemi.android.kotlin.ble.server.api.GattServerAPI
import no.nordicsemi.android.kotlin.ble.server.api.ServerGattEvent
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A desktop that advertises as [name], reports [identifier], [version] and [operatingSystem] in
 * its info value and holds [notes] (one per slide). Call [start] to register and advertise it with
 * the mock engine and [stop] when done; the engine is process-wide, so each desktop needs its own
 * [address] (a fresh one by default).
 */
class StandInDesktop(
    val name: String,
    identifier: String,
    version: String,
    operatingSystem: String,
    notes: List<String> = emptyList(),
    val address: String = nextAddress(),
) : GattServerAPI {

    enum class Channel { COMMAND, LASER_POINTER }

    /** One received write, as the text the app sent. */
    data class Message(val channel: Channel, val text: String)

    /** The value the info characteristic answers with. */
    @Volatile
    var info: String = listOf(identifier, version, operatingSystem).joinToString(SPLIT)

    /** The presenter notes, one per slide; "rn_<n>" answers with note n. */
    @Volatile
    var notes: List<String> = notes

    /** When true, the connect request (first command write of a connection) gets a GATT error. */
    @Volatile
    var refuseConnect: Boolean = false

    /** When true, every received message is printed to standard output. */
    @Volatile
    var printReceived: Boolean = false

    /**
     * Pause after each notes notification. The app's client keeps only a few undelivered
     * notifications (its buffer holds 10 and drops the oldest), so the chunks are paced.
     */
    @Volatile
    var chunkIntervalMs: Long = 20L

    /** The device the app's scan finds and connects to. */
    val device = MockServerDevice(name = name, address = address)

    private val messages = CopyOnWriteArrayList<Message>()

    /** Every message received so far, in order. */
    val received: List<Message>
        get() = messages.toList()

    private val slide = AtomicInteger(0)

    /** The slide "sr" and "sl" moved to, starting at 0. */
    val currentSlide: Int
        get() = slide.get()

    private val clients: MutableSet<ClientDevice> = ConcurrentHashMap.newKeySet()
    private val awaitingConnectRequest: MutableSet<ClientDevice> = ConcurrentHashMap.newKeySet()
    private val heardFrom: MutableSet<ClientDevice> = ConcurrentHashMap.newKeySet()
    private val mtus = ConcurrentHashMap<ClientDevice, Int>()

    /** Connected clients. */
    val connectedClients: List<ClientDevice>
        get() = clients.toList()

    private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "StandInDesktop $name").apply { isDaemon = true }
    }

    private val infoCharacteristic = MockBluetoothGattCharacteristic(
        BleConstants.READ_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PERMISSION_READ,
        BluetoothGattCharacteristic.PROPERTY_READ,
        DataByteArray()
    )
    private val commandCharacteristic = MockBluetoothGattCharacteristic(
        BleConstants.WRITE_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        DataByteArray()
    )
    private val laserPointerCharacteristic = MockBluetoothGattCharacteristic(
        BleConstants.WRITE_NO_RESPONSE_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        DataByteArray()
    )
    private val notesCharacteristic = MockBluetoothGattCharacteristic(
        BleConstants.NOTES_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PERMISSION_READ,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        DataByteArray()
    ).also {
        // The client enables notifications by writing this descriptor (CCCD).
        it.addDescriptor(
            MockBluetoothGattDescriptor(
                BleGattConsts.NOTIFICATION_DESCRIPTOR,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
                it
            )
        )
    }

    private val service = MockBluetoothGattService(
        BleConstants.SERVICE_UUID,
        BluetoothGattService.SERVICE_TYPE_PRIMARY,
        listOf(infoCharacteristic, commandCharacteristic, laserPointerCharacteristic, notesCharacteristic)
    )

    private val _event = MutableSharedFlow<ServerGattEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val event: SharedFlow<ServerGattEvent> = _event.asSharedFlow()

    /** Registers the desktop with the mock engine and advertises it under SERVICE_UUID and [name]. */
    fun start() {
        MockEngine.registerServer(this, device, listOf(service))
        MockEngine.advertiseServer(
            device,
            BleAdvertisingConfig(
                settings = BleAdvertisingSettings(deviceName = name),
                advertiseData = BleAdvertisingData(
                    serviceUuid = ParcelUuid(BleConstants.SERVICE_UUID),
                    includeDeviceName = true
                )
            )
        )
    }

    /** Stops advertising and unregisters; connected apps see a disconnect. */
    fun stop() {
        MockEngine.stopAdvertising(device)
        MockEngine.unregisterServer(device)
        worker.shutdownNow()
    }

    /** Drops every connection from the desktop's side; the app sees a disconnect. */
    fun dropConnection() {
        clients.toList().forEach { cancelConnection(it) }
    }

    override fun onEvent(event: ServerGattEvent) {
        _event.tryEmit(event)
        if (event is ServerGattEvent.ServiceEvent) heardFrom.add(event.device)
        when (event) {
            is ServerGattEvent.ClientConnectionStateChanged -> when (event.newState) {
                GattConnectionState.STATE_CONNECTED -> {
                    clients.add(event.device)
                    awaitingConnectRequest.add(event.device)
                    confirmConnection(event.device, 0)
                }
                GattConnectionState.STATE_DISCONNECTED -> {
                    clients.remove(event.device)
                    awaitingConnectRequest.remove(event.device)
                    heardFrom.remove(event.device)
                    mtus.remove(event.device)
                }
                else -> {}
            }
            is ServerGattEvent.ServerMtuChanged -> mtus[event.device] = event.mtu
            is ServerGattEvent.CharacteristicReadRequest -> sendResponse(
                event.device,
                event.requestId,
                BleGattOperationStatus.GATT_SUCCESS.value,
                event.offset,
                DataByteArray(info.toByteArray(Charsets.UTF_8))
            )
            is ServerGattEvent.CharacteristicWriteRequest -> onWrite(event)
            is ServerGattEvent.DescriptorReadRequest -> sendResponse(
                event.device,
                event.requestId,
                BleGattOperationStatus.GATT_SUCCESS.value,
                event.offset,
                event.descriptor.value
            )
            is ServerGattEvent.DescriptorWriteRequest -> {
                event.descriptor.value = event.value
                if (event.responseNeeded) {
                    sendResponse(
                        event.device,
                        event.requestId,
                        BleGattOperationStatus.GATT_SUCCESS.value,
                        event.offset,
                        event.value
                    )
                }
            }
            else -> {}
        }
    }

    private fun onWrite(event: ServerGattEvent.CharacteristicWriteRequest) {
        val text = String(event.value.value, Charsets.UTF_8)
        when (event.characteristic.uuid) {
            BleConstants.WRITE_CHARACTERISTIC_UUID -> {
                record(Channel.COMMAND, text)
                val isConnectRequest = awaitingConnectRequest.remove(event.device)
                val status = if (isConnectRequest && refuseConnect) {
                    BleGattOperationStatus.GATT_WRITE_NOT_PERMITTED
                } else {
                    BleGattOperationStatus.GATT_SUCCESS
                }
                // A response value must not be null: the engine reads null as the end of a
                // reliable write.
                if (event.responseNeeded) {
                    sendResponse(event.device, event.requestId, status.value, event.offset, event.value)
                }
                if (!isConnectRequest) onCommand(event.device, text)
            }
            BleConstants.WRITE_NO_RESPONSE_CHARACTERISTIC_UUID -> {
                record(Channel.LASER_POINTER, text)
                if (event.responseNeeded) {
                    sendResponse(
                        event.device,
                        event.requestId,
                        BleGattOperationStatus.GATT_SUCCESS.value,
                        event.offset,
                        event.value
                    )
                }
            }
        }
    }

    private fun record(channel: Channel, text: String) {
        messages.add(Message(channel, text))
        if (printReceived) println("StandInDesktop \"$name\" received (${channel.name.lowercase()}): $text")
    }

    private fun onCommand(client: ClientDevice, text: String) {
        when {
            text == "sr" -> slide.updateAndGet { minOf(it + 1, maxOf(notes.size - 1, 0)) }
            text == "sl" -> slide.updateAndGet { maxOf(it - 1, 0) }
            text.startsWith("rn_") -> text.removePrefix("rn_").toIntOrNull()?.let { sendNote(client, it) }
        }
    }

    /**
     * Notifies note [index] in chunks of at most MTU - 3 bytes: "<count>$EOI$" with the start of
     * the note, the rest, then "$EOM$". An index without a note sends an empty note.
     */
    private fun sendNote(client: ClientDevice, index: Int) {
        val allNotes = notes
        val limit = (mtus[client] ?: DEFAULT_MTU) - 3
        val note = allNotes.getOrNull(index).orEmpty().toByteArray(Charsets.UTF_8)
        val header = "${allNotes.size}$EOI".toByteArray(Charsets.UTF_8)
        val firstPart = (limit - header.size).coerceIn(0, note.size)
        val chunks = mutableListOf(header + note.copyOfRange(0, firstPart))
        var start = firstPart
        while (start < note.size) {
            chunks.add(note.copyOfRange(start, minOf(start + limit, note.size)))
            start += limit
        }
        chunks.add(EOM.toByteArray(Charsets.UTF_8))
        try {
            worker.execute {
                for (chunk in chunks) {
                    notifyCharacteristicChanged(client, notesCharacteristic, false, DataByteArray(chunk))
                    try {
                        Thread.sleep(chunkIntervalMs)
                    } catch (e: InterruptedException) {
                        return@execute
                    }
                }
            }
        } catch (e: RejectedExecutionException) {
            // Stopped: nothing more is sent.
        }
    }

    /**
     * The mock engine tells the client of the connection only when the server calls connect.
     * The client's event flow has no replay and starts listening on another thread, so the
     * confirmation is sent after a pause and repeated until the client's first request arrives
     * (a repeated "connected" changes nothing on the client).
     */
    private fun confirmConnection(client: ClientDevice, attempt: Int) {
        try {
            worker.schedule({
                if (client in clients && client !in heardFrom && attempt < CONFIRM_ATTEMPTS
                    && MockEngine.connect(client)) {
                    confirmConnection(client, attempt + 1)
                }
            }, CONFIRM_INTERVAL_MS, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            // Stopped: nothing more is sent.
        }
    }

    override fun sendResponse(
        device: ClientDevice,
        requestId: Int,
        status: Int,
        offset: Int,
        value: DataByteArray?
    ) {
        MockEngine.sendResponse(device, requestId, status, offset, value)
    }

    override fun notifyCharacteristicChanged(
        device: ClientDevice,
        characteristic: IBluetoothGattCharacteristic,
        confirm: Boolean,
        value: DataByteArray
    ) {
        MockEngine.notifyCharacteristicChanged(device, characteristic, confirm, value)
    }

    override fun close() {
        stop()
    }

    override fun cancelConnection(device: ClientDevice) {
        MockEngine.cancelConnection(this.device, device)
    }

    override fun connect(device: ClientDevice, autoConnect: Boolean) {
        MockEngine.connect(device)
    }

    override fun readPhy(device: ClientDevice) {
        MockEngine.readPhy(device)
    }

    override fun requestPhy(device: ClientDevice, txPhy: BleGattPhy, rxPhy: BleGattPhy, phyOption: PhyOption) {
        MockEngine.requestPhy(device, txPhy, rxPhy, phyOption)
    }

    companion object {
        const val SPLIT = "\$split\$"
        const val EOI = "\$EOI\$"
        const val EOM = "\$EOM\$"

        /** The ATT MTU until the client asks for another. */
        const val DEFAULT_MTU = 23

        private const val CONFIRM_INTERVAL_MS = 50L
        private const val CONFIRM_ATTEMPTS = 200

        private val addressCounter = AtomicInteger(0)

        private fun nextAddress(): String {
            val n = addressCounter.getAndIncrement()
            return String.format(Locale.US, "5E:1E:7A:00:%02X:%02X", n / 256 % 256, n % 256)
        }
    }
}
