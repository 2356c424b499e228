package com.selmetra.android.ui.draganddrop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

@Composable
fun <T> DropItem(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.(isInBound: Boolean, data: T?) -> Unit
) {
    val dragInfo = LocalDragTargetInfo.current
    val dragPosition = dragInfo.dragPosition
    val dragOffset = dragInfo.dragOffset

    val bounds = remember {
        mutableStateOf(Rect.Zero)
    }

    Box(
        modifier = modifier.onGloballyPositioned {
            bounds.value = it.boundsInWindow()
        }
    ) {
        // Window bounds match the window position formed by drag position plus offset; compared
        // here, so the pointer of this very frame counts.
        val isCurrentDropTarget = bounds.value.contains(dragPosition + dragOffset)
        // Data is handed over only once the drag has ended with the pointer inside this box.
        val data = if (isCurrentDropTarget && !dragInfo.isDragging) {
            dragInfo.dataToDrop as? T
        } else null
        // In bound only while a drag is over this box.
        content(isCurrentDropTarget && dragInfo.isDragging, data)
    }

}
