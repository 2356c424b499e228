/*
 * Asks the given focus requester for focus once per call.
 */
package com.selmetra.android.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.requestFocusOnce(
    focusRequester: FocusRequester,
) {
    focusRequester.requestFocus()
}
