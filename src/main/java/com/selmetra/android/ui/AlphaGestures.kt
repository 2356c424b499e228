/*
 * Updates the alpha state from the horizontal touch position. getAlpha maps the first touch point
 * and then each drag point against the current width. Vertical movement is ignored, and each drag
 * change is consumed so other handlers don't also act on it.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectAlphaGestures(alphaValue: MutableFloatState) {
    awaitEachGesture {
        val down = awaitFirstDown()
        alphaValue.floatValue = getAlpha(down.position.x, size.width.toFloat())
        drag(down.id) {
            it.consume()
            alphaValue.floatValue = getAlpha(it.position.x, size.width.toFloat())
        }
    }
}
