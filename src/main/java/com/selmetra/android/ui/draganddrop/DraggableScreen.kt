package com.selmetra.android.ui.draganddrop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize

/**
 * @param content the screen content; the dragged item is drawn above it
 */
@Composable
fun DraggableScreen(
    modifier: Modifier, content: @Composable BoxScope.() -> Unit
) {
    // Remembered so every drop target below shares one drag state across recompositions.
    val dragInfo = remember {
        DragTargetInfo()
    }

    CompositionLocalProvider(
        LocalDragTargetInfo provides dragInfo
    ) {
        Box(
            modifier = modifier
                .fillMaxSize()

        ) {

            content()
            // Drawn after content, so the dragged copy sits above the rest of the screen.
            if (dragInfo.isDragging) {
                /* The state object for the dragged item to specify the size at runtime,
					which can then be used to calculate the position offset of drag drop items on UI. */
                val state = remember {
                    mutableStateOf(IntSize.Zero)
                }
                Box(modifier = Modifier
                    .graphicsLayer {
                        // calculate new drag position

                        val targetOffsetX = dragInfo.dragPosition.x + dragInfo.dragOffset.x
                        val targetOffsetY = dragInfo.dragPosition.y + dragInfo.dragOffset.y
                        scaleX = 1.3f
                        scaleY = 1.3f
                        // Hidden until its size is measured, because the offsets below depend on
                        // that size and would misplace it on the first frame.
                        alpha = if (state.value == IntSize.Zero) 0f else .9f
                        // Centers it horizontally on the pointer; a width of 100 shifts it 50 to
                        // the left.
                        translationX = targetOffsetX - state.value.width / 2
                        // Lifted two and a half of its own heights above the pointer so the finger
                        // does not cover it.
                        translationY =
                            targetOffsetY - 2.5f * state.value.height.toFloat() // Place the ghost gingerly above the finger
                    }
                    .onGloballyPositioned {
                        /* save the size of the drag item in state
						once it is initially composed. The size will be used to calculate the
						position offset on screen */
                        state.value = it.size

                    }
                ) {
                    dragInfo.draggableComposable?.invoke()
                }
            }
        }
    }
}
