/*
 * OK button for the disconnected alert. It hides the alert through the view model, runs the
 * disconnect handling and leaves the screen.
 */
package com.selmetra.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.selmetra.android.R

@Composable
fun DisconnectAlertButton(
    viewModel: ControlViewModel,
    navController: NavController,
) = Button(
    onClick = remember(viewModel, navController) {
        {
            // The alert is closed through the view model, not through a MutableState parameter.
            viewModel.toggleDisconnectedAlert(false)
            viewModel.onDisconnect()
            navController.popBackStack()
        }
    },
    content = { Text(stringResource(R.string.ok)) }
)
