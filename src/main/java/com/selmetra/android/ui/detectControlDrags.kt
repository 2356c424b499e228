/*
 * Forwards each drag movement to the view model as the x and y change since the previous event.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectControlDrags(
    viewModel: ControlViewModel,
) = detectDragGestures(
    onDrag = { _, delta ->
        viewModel.sendCoords(delta.x, delta.y)
    },
)
