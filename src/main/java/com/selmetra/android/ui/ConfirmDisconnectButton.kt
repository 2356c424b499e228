/*
 * OK button that confirms a disconnect. It closes the alert, tells the view model, then leaves the
 * screen.
 */
package com.selmetra.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
fun ConfirmDisconnectButton(
    viewModel: ControlViewModel,
    navController: NavController,
    showDisconnectAlert: MutableState<Boolean>,
) = Button(
    onClick = remember(viewModel, navController) {
        {
            showDisconnectAlert.value = false
            viewModel.userWantsDisconnect()
            viewModel.onDisconnect()
            navController.popBackStack()
        }
    },
    content = { Text("OK") }
)
