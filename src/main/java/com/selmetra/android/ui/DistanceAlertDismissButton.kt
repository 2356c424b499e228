/*
 * Shows an OK button that hides the distance alert by writing false into caller-owned state.
 * Composables reading that state then recompose without the alert.
 */
package com.selmetra.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.selmetra.android.R

@Composable
internal fun DistanceAlertDismissButton(showDistanceAlert: MutableState<Boolean>) {
    Button(onClick = { showDistanceAlert.value = false }) {
        Text(stringResource(R.string.ok))
    }
}
