/*
 * Backs the remote-control screen. Button presses, touch movement and note requests become short
 * text commands sent through BleManager, and the UI reads its state from StateFlows. Settings come
 * from a DataStore collector started in init, which overwrites several flows and plain fields on
 * every preferences change; the notes toggle and the font buttons write back to the same store.
 * BLE events reach bleListenerInvoked through the listener set in init, which either raises the
 * disconnect dialog or feeds note chunks into a byte buffer. A main-looper Handler sends "online"
 * from construction until onDisconnect or onCleared clears it, and note navigation only works when
 * hasPro was true at construction.
 */
package com.selmetra.android.ui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.selmetra.android.data.ControlButton
import com.selmetra.android.data.blelistener.BleCSListenerData
import com.selmetra.android.data.blelistener.BleCSListenerType
import com.selmetra.android.data.blelistener.BleNotesInfo
import com.selmetra.android.database.ControlButtonDatabase
import com.selmetra.android.database.ControlButtonRepository
import com.selmetra.android.helpers.BleManager
import com.selmetra.android.helpers.PersistDataManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ControlViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Runs the keep-alive loop on the main thread; its callbacks are removed only by onDisconnect
     * and onCleared.
     */
    private val onlineHandler = Handler(Looper.getMainLooper())

    private val buttonDao =
        ControlButtonDatabase.getInstance(application).controlButtonDao()
    private val buttonRepository: ControlButtonRepository = ControlButtonRepository(buttonDao)
    val allButtons: LiveData<List<ControlButton>> = buttonRepository.allButtons

    private val bleManager: BleManager = BleManager.getInstance()
    /**
     * Set by userWantsDisconnect and never reset here, so after that call every DISCONNECTED event
     * is ignored for the life of this view model.
     */
    private var userWantedDisconnect = false

    /**
     * Read once from PersistDataManager at construction and not changed anywhere in this class, so
     * a later purchase takes effect only in a new instance.
     */
    private val _hasPro = MutableStateFlow(PersistDataManager.getInstance().hasPro)
    val hasPro: StateFlow<Boolean> = _hasPro.asStateFlow()

    private val _showDesktopOutdatedDialog = MutableStateFlow(false)
    val showDesktopOutdatedDialog: StateFlow<Boolean> = _showDesktopOutdatedDialog.asStateFlow()

    private val _showLaserpointerDialog = MutableStateFlow(false)
    val showLaserpointerDialog: StateFlow<Boolean> = _showLaserpointerDialog.asStateFlow()
    /**
     * Holds the movement summed since the last coordinate message; Offset.Zero means no sum has
     * started yet.
     */
    private var lastLaserpointerOffset = Offset.Zero

    private val _useCustomPageColor = MutableStateFlow(false)
    val useCustomPageColor: StateFlow<Boolean> = _useCustomPageColor.asStateFlow()
    private val _customPageColorHex = MutableStateFlow<String?>(null)
    val customPageColorHex: StateFlow<String?> = _customPageColorHex.asStateFlow()
    private val _keepScreenActive = MutableStateFlow(true)
    val keepScreenActive: StateFlow<Boolean> = _keepScreenActive.asStateFlow()
    private val _adjustBrightness = MutableStateFlow(false)
    val adjustBrightness: StateFlow<Boolean> = _adjustBrightness.asStateFlow()
    private val _savedBrightness = MutableStateFlow(0.25f)
    val savedBrightness: StateFlow<Float> = _savedBrightness.asStateFlow()
    private val _useHapticFeedback = MutableStateFlow(true)
    val useHapticFeedback: StateFlow<Boolean> = _useHapticFeedback.asStateFlow()
    private var enableLaserpointer = true
    private val _laserpointerPixelDistance = MutableStateFlow(50F)
    val laserpointerPixelDistance: StateFlow<Float> = _laserpointerPixelDistance.asStateFlow()
    private val _useVolumeButtons = MutableStateFlow(false)
    val useVolumeButtons: StateFlow<Boolean> = _useVolumeButtons.asStateFlow()
    private val _showDisconnectedDialog = MutableStateFlow(false)
    val showDisconnectedDialog: StateFlow<Boolean> = _showDisconnectedDialog.asStateFlow()
    private val _showNotes = MutableStateFlow(false)
    val showNotes: StateFlow<Boolean> = _showNotes.asStateFlow()
    /**
     * Starts false, but the collector's default for "auto_switch_notes" is true, so after the
     * first preferences emission an unset key enables auto switching.
     */
    private var autoSwitchNotes: Boolean = false
    private var startPresentationFromBeginning: Boolean = true
    private val _currentNoteIndex = MutableStateFlow(0)
    val currentNoteIndex: StateFlow<Int> = _currentNoteIndex.asStateFlow()
    private val _slidesCount = MutableStateFlow(0)
    val slidesCount: StateFlow<Int> = _slidesCount.asStateFlow()
    private val _noteTextData = MutableStateFlow(ByteArray(0))
    val noteTextData: StateFlow<ByteArray> = _noteTextData.asStateFlow()
    private val _noteDataReceiving = MutableStateFlow(false)
    val noteDataReceiving: StateFlow<Boolean> = _noteDataReceiving.asStateFlow()
    private val _noteFontSize = MutableStateFlow(20.sp)
    val noteFontSize: StateFlow<TextUnit> = _noteFontSize.asStateFlow()

    init {
        val context = application.applicationContext
        buttonRepository.refreshAllButtons()
        val dataStore = context.dataStore
        viewModelScope.launch {
            // collectLatest re-applies every value on each preferences change, including the
            // writes made by the font and notes methods, so the flows always end up matching the
            // store.
            dataStore.data.collectLatest { prefs ->
                _useCustomPageColor.value = prefs[booleanPreferencesKey("use_custom_page_color")] ?: false
                _customPageColorHex.value = prefs[stringPreferencesKey("custom_page_color")]
                _keepScreenActive.value = prefs[booleanPreferencesKey("keep_display_active")] ?: true
                _adjustBrightness.value = prefs[booleanPreferencesKey("adjust_brightness")] ?: false
                _savedBrightness.value = prefs[floatPreferencesKey("adjust_brightness_value")] ?: 0.25f
                _useHapticFeedback.value = prefs[booleanPreferencesKey("haptic_feedback")] ?: true
                enableLaserpointer = prefs[booleanPreferencesKey("enable_laserpointer")] ?: true
                _laserpointerPixelDistance.value = prefs[floatPreferencesKey("pixel_distance")] ?: 50F
                _showNotes.value = prefs[booleanPreferencesKey("show_notes")] ?: false
                autoSwitchNotes = prefs[booleanPreferencesKey("auto_switch_notes")] ?: true
                startPresentationFromBeginning = prefs[booleanPreferencesKey("start_presentation_from_beginning")] ?: true
                _noteFontSize.value = (prefs[floatPreferencesKey("notes_font_size")] ?: 20F).sp
                _useVolumeButtons.value = prefs[booleanPreferencesKey("control_with_volume_buttons")] ?: false
            }
        }
        // Keep-alive ping to the desktop every 15 seconds
        onlineHandler.post(object : Runnable {
            override fun run() {
                bleManager.sendMessage(context, viewModelScope, "online")
                onlineHandler.postDelayed(this, 15000)
            }
        })

        // Restores the index that the DISCONNECTED branch saved, so notes resume at the last slide
        // for pro users.
        if (hasPro.value) {
            _currentNoteIndex.value = PersistDataManager.getInstance().getLastSlideIndex()
        }

        // Assigning replaces whatever listener the shared manager held before, so only the latest
        // instance receives BLE events.
        bleManager.controlScreenListener = { data ->
            bleListenerInvoked(data)
        }
        // Checked once at construction; a later change to isDesktopOutdated does not raise the
        // dialog.
        if (bleManager.isDesktopOutdated) {
            viewModelScope.launch {
                _showDesktopOutdatedDialog.value = true
            }
        }
    }

    private fun bleListenerInvoked(data: BleCSListenerData) {
        when (data.type) {
            BleCSListenerType.DISCONNECTED -> {
                if (userWantedDisconnect) return
                viewModelScope.launch {
                    _showDisconnectedDialog.value = true
                    // Saves the index so that the next instance's init can restore it.
                    PersistDataManager.getInstance().setLastSlideIndex(currentNoteIndex.value)
                }
            }
            BleCSListenerType.NOTE_CHUNK_RECEIVED -> {
                val notesInfo = data.info as BleNotesInfo
                noteChunkReceived(notesInfo.chunk)
            }
        }
    }

    /**
     * Naive byte search returning the first start index of sub, or -1 when sub is empty or longer
     * than array. Example: array "12$EOI$ab" and sub "$EOI$" returns 2, because i runs from 0 to
     * array.size - sub.size inclusive.
     */
    private fun indexOf(array: ByteArray, sub: ByteArray): Int {
        if (sub.isEmpty() || sub.size > array.size) return -1
        for (i in 0..array.size - sub.size) {
            var ok = true
            for (j in sub.indices) {
                if (array[i + j] != sub[j]) {
                    ok = false
                    break
                }
            }
            if (ok) return i
        }
        return -1
    }

    private fun noteChunkReceived(chunk: ByteArray) {
        viewModelScope.launch {
            // An exact "$EOM$" chunk ends reception without touching the buffer, so the received
            // text stays shown.
            if (chunk.contentEquals("\$EOM\$".toByteArray())) {
                _noteDataReceiving.value = false
                return@launch
            }
            // First chunk of a note: "<slide count>$EOI$<note bytes>"
            val marker = "\$EOI\$".toByteArray(Charsets.UTF_8)
            val idx = indexOf(chunk, marker)
            if (idx != -1) {
                val countBytes = chunk.copyOfRange(0, idx)
                val noteBytes = chunk.copyOfRange(idx + marker.size, chunk.size)

                val slideCountStr = countBytes.toString(Charsets.UTF_8)
                // When the prefix is not a number, the old slide count is kept but the note is
                // still taken.
                slideCountStr.toIntOrNull()?.let { _slidesCount.value = it }

                // A ByteArray compares by identity, so each reset or concatenation assigns a new
                // array and the StateFlow emits it even when the bytes are equal.
                _noteTextData.value = byteArrayOf()
                _noteTextData.value += noteBytes

                _noteDataReceiving.value = true
                return@launch
            }
            // A chunk without the marker that arrives while not receiving starts a fresh buffer
            // instead of appending to the finished note.
            if (!_noteDataReceiving.value) {
                _noteTextData.value = ByteArray(0)
                _noteDataReceiving.value = true
            }
            _noteTextData.value += chunk
        }
    }

    fun adjustNoteIndex(index: Int, autoSwitched: Boolean) {
        if (!hasPro.value) return
        if (!autoSwitchNotes && autoSwitched) return
        // Valid indices are 0 until slidesCount, so with slidesCount 0 every index falls through
        // to requestCurrentNote. Example: slidesCount 10 and index 10 sends "rn_" plus the
        // unchanged current index.
        if (!(index >= 0 && index < slidesCount.value)) {
            requestCurrentNote()
            return
        }
        viewModelScope.launch {
            _currentNoteIndex.value = index
        }
    }

    fun decreaseNoteFont() {
        viewModelScope.launch {
            // Divides by the same factor that increaseNoteFont multiplies by, so 22 sp goes back
            // to 20 sp; the new value is then persisted to "notes_font_size".
            _noteFontSize.value = noteFontSize.value / 1.1
            val context = getApplication<Application>().applicationContext
            context.dataStore.edit { settings ->
                settings[floatPreferencesKey("notes_font_size")] = noteFontSize.value.value
            }
        }
    }

    fun hideOutdatedDialog() {
        viewModelScope.launch {
            _showDesktopOutdatedDialog.value = false
        }
    }

    fun hidePointerDialog() {
        // Sends the same "tlp" message that opening the laserpointer sent, and only when the
        // setting is enabled.
        if (enableLaserpointer) {
            bleManager.sendMessage(
                getApplication<Application>().applicationContext,
                viewModelScope,
                "tlp"
            )
        }
        viewModelScope.launch {
            _showLaserpointerDialog.value = false
        }
    }

    fun increaseNoteFont() {
        viewModelScope.launch {
            // Example: 20 sp becomes 22 sp and is stored as the float 22 under "notes_font_size",
            // which the init collector reads back.
            _noteFontSize.value = noteFontSize.value * 1.1
            val context = getApplication<Application>().applicationContext
            context.dataStore.edit { settings ->
                settings[floatPreferencesKey("notes_font_size")] = noteFontSize.value.value
            }
        }
    }

    /**
     * Maps function ids 0 to 7 to commands; any other id returns without sending anything. The
     * autoSwitchNotes check here is repeated inside adjustNoteIndex, which also needs hasPro and a
     * valid index.
     */
    fun onButtonClicked(functionId: Int) {
        val context = getApplication<Application>().applicationContext
        val msg: String
        when(functionId) {
            0 -> { // Previous slide
                msg = "sl"
                if (autoSwitchNotes) adjustNoteIndex(currentNoteIndex.value - 1, true)
            }
            1 -> { // Next slide
                msg = "sr"
                if (autoSwitchNotes) adjustNoteIndex(currentNoteIndex.value + 1, true)
            }
            2 -> { // Start presentation
                // From the beginning the notes jump to index 0; otherwise they stay on the current
                // index, which adjustNoteIndex still checks against slidesCount.
                if (startPresentationFromBeginning) {
                    msg = "lp"
                    if (autoSwitchNotes) adjustNoteIndex(0, true)
                } else {
                    msg = "lcp"
                    if (autoSwitchNotes) adjustNoteIndex(currentNoteIndex.value, true)
                }
            }
            3 -> { // End presentation
                msg = "sp"
            }
            4 -> { // First slide
                msg = "sll"
                if (autoSwitchNotes) adjustNoteIndex(0, true)
            }
            5 -> { // White screen
                msg = "ws"
            }
            6 -> { // Black screen
                msg = "bs"
            }
            // Sends "tlp" itself and returns early, so the shared send below is skipped.
            7 -> { // Laserpointer
                if (enableLaserpointer) {
                    bleManager.sendMessage(context, viewModelScope, "tlp")
                }
                viewModelScope.launch {
                    _showLaserpointerDialog.value = true
                }
                return
            }
            else -> return
        }
        // Reached only by the branches that assigned msg; branch 7 and unknown ids returned
        // earlier.
        bleManager.sendMessage(context, viewModelScope, msg)
    }

    fun onButtonsInvalid() {
        viewModelScope.launch {
            // Inserts every default button and only then refreshes, all inside one coroutine so
            // the refresh follows the inserts.
            for (button in ControlButton.getDefaultButtons()) {
                buttonRepository.insertButton(button)
            }
            buttonRepository.refreshAllButtons()
        }
    }

    fun onDisconnect() {
        // Stops the keep-alive before disconnecting so no "online" ping follows the disconnect
        // request.
        onlineHandler.removeCallbacksAndMessages(null)
        val context = getApplication<Application>().applicationContext
        bleManager.disconnect(context, viewModelScope)
    }

    override fun onCleared() {
        // A screen left without onDisconnect ends the keep-alive loop here.
        onlineHandler.removeCallbacksAndMessages(null)
    }

    fun onLeftButtonClicked() {
        val context = getApplication<Application>().applicationContext
        bleManager.sendMessage(context, viewModelScope, "lmc")
    }

    fun onRightButtonClicked() {
        val context = getApplication<Application>().applicationContext
        bleManager.sendMessage(context, viewModelScope, "rmc")
    }

    fun requestCurrentNote() {
        val context = getApplication<Application>().applicationContext
        // The desktop is asked for the note at the current index, for example "rn_3".
        bleManager.sendMessage(context, viewModelScope, "rn_${currentNoteIndex.value}")
    }

    /**
     * Sums finger movement and sends it only once the sum leaves the square set by
     * laserpointerPixelDistance. The first call only stores its offset, and the sum is checked
     * before the new movement is added. Example with distance 50: (30,0) is stored; the next
     * (30,0) finds 30 within range and makes the sum (60,0); the next (10,0) finds 60 > 50, sends
     * "cds_60_0" and resets the sum.
     */
    fun sendCoords(x: Float, y: Float){
        if (lastLaserpointerOffset == Offset.Zero) {
            lastLaserpointerOffset = Offset(x, y)
            return
        }
        if (lastLaserpointerOffset.x > laserpointerPixelDistance.value || lastLaserpointerOffset.x < -laserpointerPixelDistance.value ||
            lastLaserpointerOffset.y > laserpointerPixelDistance.value || lastLaserpointerOffset.y < -laserpointerPixelDistance.value) {
            val context = getApplication<Application>().applicationContext
            bleManager.sendLaserpointerMessage(
                context,
                viewModelScope,
                "cds_${lastLaserpointerOffset.x.toInt()}_${lastLaserpointerOffset.y.toInt()}"
            )

            // Resetting to Zero makes the next call start a new sum, as the first call did.
            lastLaserpointerOffset = Offset.Zero
            return
        }
        lastLaserpointerOffset += Offset(x, y)
    }

    fun toggleDisconnectedAlert(value: Boolean) {
        viewModelScope.launch {
            _showDisconnectedDialog.value = value
        }
    }

    fun toggleNotes() {
        viewModelScope.launch {
            // Flips the flag, persists it under "show_notes", and asks for the current note only
            // when notes are now shown.
            _showNotes.value = !showNotes.value
            val context = getApplication<Application>().applicationContext
            context.dataStore.edit { settings ->
                settings[booleanPreferencesKey("show_notes")] = showNotes.value
            }
            if (showNotes.value) {
                requestCurrentNote()
            }
        }
    }

    /**
     * Must be called before onDisconnect so the resulting DISCONNECTED event does not raise the
     * dialog.
     */
    fun userWantsDisconnect() {
        userWantedDisconnect = true
    }
}
