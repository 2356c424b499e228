/*
 * Shows the pro-required text in a snackbar and suspends until it is dismissed.
 */
package com.selmetra.android.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.selmetra.android.R
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.showProRequiredSnackbar(
    snackbarHost: SnackbarHostState,
    context: Context,
) {
    // The text is read from resources at call time.
    val snackbarText = context.getString(R.string.pro_required_description)
    snackbarHost.showSnackbar(snackbarText)
}
