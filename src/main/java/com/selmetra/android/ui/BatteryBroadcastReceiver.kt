/*
 * Receives battery-status broadcasts, turns level and scale into a whole percentage, and at
 * exactly 5 % shows a low-battery snackbar once, followed by a heavy-click vibration on Android 12
 * (API 31) and later. A flag kept in caller-owned Compose state blocks repeats until the
 * percentage rises above 5. Every exception is logged and swallowed.
 */
package com.selmetra.android.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.VibrationEffect
import android.os.VibratorManager
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.selmetra.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BatteryBroadcastReceiver(
    private val coroutineScope: CoroutineScope,
    private val hasShownBatteryAlertState: MutableState<Boolean>,
    private val snackbarHost: SnackbarHostState,
    private val appContext: Context,
    private val vibratorManager: VibratorManager?,
) : BroadcastReceiver() {

    /**
     * Writes through the delegate go into the caller's MutableState, so the flag survives this
     * receiver being re-created.
     */
    private var hasShownBatteryAlert by hasShownBatteryAlertState

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        try {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer division truncates, so level 5 with scale 100 gives 5, and level 11 with
            // scale 200 gives 1100 / 200 = 5. A scale of 0 throws, and the outer catch logs it.
            val batteryPct = level * 100 / scale

            // Warn once when the battery reaches 5 %; re-arm once it is above again
            if (batteryPct == 5 && !hasShownBatteryAlert) {
                // The flag is set before launching, so another broadcast that arrives before the
                // coroutine runs cannot queue a second snackbar.
                hasShownBatteryAlert = true
                coroutineScope.launch {
                    // showSnackbar suspends until the snackbar is dismissed or times out, so the
                    // vibration comes only after that.
                    snackbarHost.showSnackbar(
                        message = appContext.getString(R.string.low_battery),
                        withDismissAction = true,
                        duration = SnackbarDuration.Long,
                    )
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            vibratorManager?.defaultVibrator?.vibrate(
                                VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK),
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else if (batteryPct > 5) {
                // At 4 % or lower neither branch runs, so the flag stays set and the alert does
                // not fire again.
                hasShownBatteryAlert = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
