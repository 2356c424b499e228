/*
 * Colour helpers: the colour as eight hex digits AARRGGBB, and its HSV parts (hue 0..360,
 * saturation and value 0..1).
 */
package com.selmetra.android.extensions

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

fun Color.toHexString() = "%08X".format(toArgb())

fun h(color: Color) = hsv(color)[0]

fun s(color: Color) = hsv(color)[1]

fun v(color: Color) = hsv(color)[2]

private fun hsv(color: Color) = FloatArray(3).also {
    android.graphics.Color.colorToHSV(color.toArgb(), it)
}
