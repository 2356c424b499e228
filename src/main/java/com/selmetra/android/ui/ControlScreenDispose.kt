/*
 * Undoes the control screen's side effects when its Compose effect is disposed: it drops the
 * keep-screen-on flag, writes the saved brightness back and unregisters the battery receiver. Each
 * State is read at dispose time, so the current settings decide which steps run.
 */
package com.selmetra.android.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.selmetra.android.extensions.findActivity

class ControlScreenDispose(
    private val context: Context,
    private val batteryBroadcastReceiver: BroadcastReceiver,
    private val keepScreenActive: State<Boolean>,
    private val hasPro: State<Boolean>,
    private val adjustBrightness: State<Boolean>,
    private val lastBrightness: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        if (keepScreenActive.value) {
            // Without an activity from this context, the safe calls make this step do nothing.
            context.findActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Restore the brightness that was active before the control screen was shown
        if (hasPro.value && adjustBrightness.value) {
            // Without permission to write system settings, the brightness restore is skipped.
            if (Settings.System.canWrite(context)) {
                // Manual mode is set first so the saved level is not overridden by automatic
                // brightness.
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    lastBrightness.intValue
                )
            }
        }
        // This throws if the receiver is not registered, so dispose must run only once, after
        // registration.
        context.unregisterReceiver(batteryBroadcastReceiver)
    }
}
