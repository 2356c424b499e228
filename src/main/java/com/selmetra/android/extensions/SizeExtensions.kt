/*
 * Shrinks a size by the given amount in both width and height.
 */
package com.selmetra.android.extensions

import androidx.compose.ui.geometry.Size

fun Size.inset(amount: Float) = Size(width - amount, height - amount)
