/*
 * Runs the bounce-click press handling inside a pointer event scope, sharing the given button
 * state.
 */
package com.selmetra.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.awaitBounceClick(buttonState: MutableState<ClickState>) {
    awaitPointerEventScope { bounceClickPress(buttonState) }
}
