/*
 * Shows the pro-required description in a snackbar and suspends until it is dismissed; callable
 * only within this file.
 */
package com.selmetra.android.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.selmetra.android.R

private suspend fun showProRequiredSnackbarLandscape(
    snackbarHost: SnackbarHostState, context: Context
) {
    snackbarHost.showSnackbar(context.getString(R.string.pro_required_description))
}
