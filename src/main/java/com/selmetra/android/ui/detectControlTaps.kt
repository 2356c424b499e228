package com.selmetra.android.ui

import android.view.SoundEffectConstants
import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

// A tap acts as a left click, a long press as a right click.
suspend fun PointerInputScope.detectControlTaps(
    viewModel: ControlViewModel,
    view: View,
    useHapticFeedback: State<Boolean>,
) = detectTapGestures(
    onTap = {
        viewModel.onLeftButtonClicked()
        if (useHapticFeedback.value) view.playSoundEffect(SoundEffectConstants.CLICK)
    },
    onLongPress = {
        viewModel.onRightButtonClicked()
        if (useHapticFeedback.value) view.playSoundEffect(SoundEffectConstants.CLICK)
    }
)
