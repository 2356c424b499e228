/*
 * Builds the composable content for one drag-and-drop slot. The slot offers its own index as the
 * drag payload, and an incoming dragIndex that differs from it makes the view model swap the two
 * slots.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selmetra.android.data.ControlButton
import com.selmetra.android.ui.draganddrop.DragTarget

internal fun DropTargetContent(
    index: Int,
    viewModel: CustomizeViewModel,
    buttons: List<ControlButton>
): @Composable BoxScope.(Boolean, Int?) -> Unit = { isInBound, dragIndex ->
    // Another button was dropped onto this slot: swap the two.
    if (dragIndex != null && index != dragIndex) {
        // Keyed on dragIndex, so the swap runs once for each new value rather than on every
        // recomposition.
        LaunchedEffect(dragIndex) {
            viewModel.switchButtons(dragIndex, index)
        }
    }
    DragTarget(payload = index) {
        DragTargetBody(viewModel, index, buttons, isInBound, dragIndex)
    }
}
