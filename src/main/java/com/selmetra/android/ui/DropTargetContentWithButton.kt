/*
 * Builds the composable content for one slot that shows its button as a clickable icon. The slot
 * offers its index as the drag payload and asks the view model to swap slots when a different
 * index is dropped on it. While a drag hovers, it dims the icon.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.painterResource
import com.selmetra.android.data.ControlButton
import com.selmetra.android.ui.draganddrop.DragTarget

internal fun DropTargetContentWithButton(
    index: Int,
    viewModel: CustomizeViewModel,
    buttons: List<ControlButton>
): @Composable BoxScope.(Boolean, Int?) -> Unit = { isInBound, dragIndex ->
    // Another button was dropped onto this slot: swap the two.
    if (dragIndex != null && index != dragIndex) {
        // The effect restarts only when dragIndex changes, so one drop leads to a single
        // switchButtons call.
        LaunchedEffect(dragIndex) {
            viewModel.switchButtons(dragIndex, index)
        }
    }
    DragTarget(payload = index) {
        IconButton(
            onClick = {
                viewModel.onButtonClicked(index)
            }
        ) {
            Icon(
                painter = painterResource(buttons[index].iconId),
                contentDescription = buttons[index].iconDescription,
                // While something is dragged over, dim every button except the dragged one.
                tint = if (isInBound) {
                    if (dragIndex != null && index == dragIndex) {
                        buttons[index].color
                    } else {
                        // Example: the slot at index 2, with dragIndex 5 and inside the bound,
                        // keeps its hue but is drawn at 0.15 alpha.
                        buttons[index]
                            .color
                            .copy(alpha = 0.15f)
                    }
                } else {
                    buttons[index].color
                }
            )
        }
    }
}
