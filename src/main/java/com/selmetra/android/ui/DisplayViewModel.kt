/*
 * Holds the UI state for a display screen and runs a short system-brightness preview. Brightness
 * changes pass two gates in order: the persisted pro flag, then the system write-settings
 * permission. A missing permission raises the permission dialog flag instead of writing. After a
 * write, a main-thread handler restores the brightness and mode captured at construction one
 * second later. Dialog and alert state live in private mutable flows exposed read-only, with
 * paired show and hide methods; the alert is a single slot, so a new alert replaces the current
 * one.
 */
package com.selmetra.android.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.selmetra.android.R
import com.selmetra.android.data.AlertInfo
import com.selmetra.android.helpers.PersistDataManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DisplayViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Its hasPro flag is read afresh on each brightness call rather than taken from the hasPro
     * flow below.
     */
    private val persistDataManager = PersistDataManager.getInstance()
    /**
     * Bound to the main looper, so the restore runs on the main thread; it holds the pending
     * restore that changeScreenBrightness clears before posting a new one.
     */
    private val brightnessHandler = Handler(Looper.getMainLooper())
    /**
     * Read once when the view model is created. Every preview restores these values, not whatever
     * was current just before it.
     */
    private val savedBrightness: Int = Settings.System.getInt(
        application.contentResolver,
        Settings.System.SCREEN_BRIGHTNESS
    )
    /**
     * Unlike the brightness read above, this one has a default, manual mode, which is used when
     * the setting is absent.
     */
    private val savedBrightnessMode: Int = Settings.System.getInt(
        application.contentResolver,
        Settings.System.SCREEN_BRIGHTNESS_MODE,
        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
    )

    /**
     * Set true whenever a brightness action needs the write-settings permission it lacks; cleared
     * by hidePermissionDialog, which requestPermission also calls.
     */
    private val _showPermissionDialog = MutableStateFlow<Boolean>(false)
    val showPermissionDialog: StateFlow<Boolean> = _showPermissionDialog.asStateFlow()

    private val _alertInfo = MutableStateFlow<AlertInfo?>(null)
    val alertInfo: StateFlow<AlertInfo?> = _alertInfo.asStateFlow()

    /**
     * Seeded once from the persisted flag; nothing in this class updates it afterwards.
     */
    private val _hasPro = MutableStateFlow<Boolean>(persistDataManager.hasPro)
    val hasPro: StateFlow<Boolean> = _hasPro.asStateFlow()

    fun adjustBrightnessChanged(value: Boolean) {
        // Only one case acts: enabling adjustment as a pro user without write permission raises
        // the permission dialog. Turning adjustment off, or enabling it without pro, does nothing
        // here.
        if (!value || persistDataManager.hasPro) {
            if (value && !Settings.System.canWrite(getApplication<Application>().applicationContext)) {
                viewModelScope.launch {
                    _showPermissionDialog.value = true
                }
            }
        }
    }

    /**
     * Example: brightnessValue 0.5 writes 125, since the value is scaled by 250 and truncated
     * toward zero.
     */
    fun changeScreenBrightness(brightnessValue: Float) {
        if (!persistDataManager.hasPro) {
            return
        }
        val applicationContext = getApplication<Application>().applicationContext
        if (!Settings.System.canWrite(applicationContext)) {
            viewModelScope.launch {
                _showPermissionDialog.value = true
            }
            return
        }
        // Mode is switched to manual first so the level written next is applied as a fixed value.
        Settings.System.putInt(
            applicationContext.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        )
        Settings.System.putInt(
            applicationContext.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS,
            (250.0f * brightnessValue).toInt()
        )
        // Drops any restore still pending, so repeated calls keep the preview showing and only the
        // last call's restore runs, one second after that call.
        brightnessHandler.removeCallbacksAndMessages(null)
        // Restore the brightness and its mode read at startup once the preview is over.
        brightnessHandler.postDelayed({
            // Mode is restored before the level, the same order used when setting the preview.
            Settings.System.putInt(
                applicationContext.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                savedBrightnessMode
            )
            Settings.System.putInt(
                applicationContext.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                savedBrightness
            )
        }, 1000)
    }

    /**
     * Clears the single alert slot, whether it held an error or the pro notice.
     */
    fun hideAlert() {
        viewModelScope.launch {
            _alertInfo.value = null
        }
    }

    fun hidePermissionDialog() {
        viewModelScope.launch {
            _showPermissionDialog.value = false
        }
    }

    /**
     * Opens the system screen where write-settings access is granted, then hides the dialog at
     * once; the permission is not rechecked here, only on the next brightness call.
     */
    fun requestPermission(context: Context) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS))
        hidePermissionDialog()
    }

    /**
     * Replaces any current alert; the title is a fixed error string and the message is shown as
     * passed.
     */
    fun showErrorDialog(errorMessage: String) {
        viewModelScope.launch {
            _alertInfo.value = AlertInfo(
                title = getApplication<Application>().applicationContext.resources.getString(R.string.error_occured),
                message = errorMessage
            )
        }
    }

    /**
     * Shares the alert slot with errors, so it replaces any error being shown.
     */
    fun showProDialog() {
        viewModelScope.launch {
            val resources = getApplication<Application>().applicationContext.resources
            _alertInfo.value = AlertInfo(
                title =resources.getString(R.string.pro_required_title),
                message = resources.getString(R.string.pro_required_description)
            )
        }
    }
}
