/*
 * Updates the hue state from the horizontal touch position on a strip. The first touch point and
 * each later drag point are passed to getHue along with the current strip width. Only the second
 * element of the pair it returns is stored, and vertical movement is ignored.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectHueGestures(hueValue: MutableFloatState) {
    awaitEachGesture {
        val down = awaitFirstDown()
        hueValue.floatValue = getHue(down.position.x, size.width.toFloat()).second
        drag(down.id) {
            it.consume()
            hueValue.floatValue = getHue(it.position.x, size.width.toFloat()).second
        }
    }
}
