/*
 * Turns each touch gesture on a surface into saturation and value updates. The first touch and
 * every later drag position are mapped through getSaturationValue, using the surface's current
 * size. The first element of the result goes to saturation and the second to value, so both states
 * always change together.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSaturationValueGestures(
    saturation: MutableFloatState,
    value: MutableFloatState,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val indicator = getSaturationValue(Offset(down.position.x, down.position.y), Size(size.width.toFloat(), size.height.toFloat()))
        saturation.floatValue = indicator.first
        value.floatValue = indicator.second

        // Each drag change is consumed so other gesture handlers don't also act on it. The size is
        // read again on every event, so positions still map to the right values if the surface is
        // resized mid-drag.
        drag(down.id) {
            it.consume()
            val i = getSaturationValue(Offset(it.position.x, it.position.y), Size(size.width.toFloat(), size.height.toFloat()))
            saturation.floatValue = i.first
            value.floatValue = i.second
        }
    }
}
