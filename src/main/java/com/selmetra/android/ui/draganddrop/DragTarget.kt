package com.selmetra.android.ui.draganddrop

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow

/**
 * The drag shared by DraggableScreen (draws the dragged copy) and DropItem (hands over the data
 * once the drag ended over it). Positions are window coordinates.
 */
class DragTargetInfo {
    var isDragging by mutableStateOf(false)
    var dragPosition by mutableStateOf(Offset.Zero)
    var dragOffset by mutableStateOf(Offset.Zero)
    var draggableComposable by mutableStateOf<(@Composable () -> Unit)?>(null)
    var dataToDrop by mutableStateOf<Any?>(null)
}

val LocalDragTargetInfo = compositionLocalOf { DragTargetInfo() }

/**
 * A long press starts dragging content with payload; releasing drops payload where the finger
 * is. The position stays after the drop so the DropItem under it keeps its data until the next drag.
 */
@Composable
fun <T> DragTarget(
    payload: T,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val dragInfo = LocalDragTargetInfo.current
    var currentPosition by remember { mutableStateOf(Offset.Zero) }
    val currentPayload by rememberUpdatedState(payload)
    val currentContent by rememberUpdatedState(content)

    Box(
        modifier = modifier
            .onGloballyPositioned { currentPosition = it.positionInWindow() }
            .pointerInput(Unit) {
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        dragInfo.dataToDrop = currentPayload
                        dragInfo.dragPosition = currentPosition + it
                        dragInfo.dragOffset = Offset.Zero
                        dragInfo.draggableComposable = currentContent
                        dragInfo.isDragging = true
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragInfo.dragOffset += dragAmount
                    },
                    onDragEnd = {
                        dragInfo.isDragging = false
                    },
                    onDragCancel = {
                        // A cancelled drag drops nothing.
                        dragInfo.dataToDrop = null
                        dragInfo.isDragging = false
                    }
                )
            }
    ) {
        content()
    }
}
