/*
 * OK button that dismisses the outdated dialog by calling hideOutdatedDialog on the view model.
 */
package com.selmetra.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.selmetra.android.R

@Composable
fun HideOutdatedDialogButton(
    viewModel: ControlViewModel,
) = Button(
    onClick = remember(viewModel) { { viewModel.hideOutdatedDialog() } },
    content = { Text(stringResource(R.string.ok)) }
)
