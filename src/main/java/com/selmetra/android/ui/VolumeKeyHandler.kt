/*
 * Turns volume-key presses into control clicks when both the pro state and the volume-button
 * setting are on. Volume Up calls onButtonClicked(1) and Volume Down calls onButtonClicked(0), and
 * the event is reported as consumed.
 */
package com.selmetra.android.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

internal class VolumeKeyHandler(
    private val viewModel: ControlViewModel,
    private val hasProState: State<Boolean>,
    private val useVolumeButtonsState: State<Boolean>,
) : (KeyEvent) -> Boolean {

    /**
     * These delegates read through the State objects on every call, so setting changes take effect
     * without rebuilding the handler.
     */
    private val hasPro by hasProState
    private val useVolumeButtons by useVolumeButtonsState

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val e = keyEvent.nativeKeyEvent
        // Returning false leaves the key unconsumed, so the system handles it normally, for
        // example by changing the volume.
        if (!hasPro || !useVolumeButtons) return false
        // Only the press is acted on, so one press sends exactly one click; a held key's repeats
        // are consumed without one.
        if (e.action != android.view.KeyEvent.ACTION_DOWN) return false
        // Any key other than the two volume keys returns false and passes through untouched.
        return when (keyEvent.key) {
            Key.VolumeUp -> {
                if (e.repeatCount == 0) viewModel.onButtonClicked(functionId = 1)
                true
            }
            Key.VolumeDown -> {
                if (e.repeatCount == 0) viewModel.onButtonClicked(functionId = 0)
                true
            }
            else -> false
        }
    }
}
