/*
 * Shows the localized pro-required description as a snackbar. The call returns only after the
 * snackbar is dismissed.
 */
package com.selmetra.android.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.selmetra.android.R
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.showProRequiredSnackbarAlt(
    snackbarHost: SnackbarHostState,
    context: Context,
) {
    val snackbarText = context.getString(R.string.pro_required_description)
    snackbarHost.showSnackbar(snackbarText)
}
