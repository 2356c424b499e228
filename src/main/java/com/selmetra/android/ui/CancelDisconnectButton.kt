/*
 * Cancel button that closes the disconnect alert and does nothing else.
 */
package com.selmetra.android.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun CancelDisconnectButton(
    showDisconnectAlert: MutableState<Boolean>,
) = Button(
    onClick = remember {
        {
            showDisconnectAlert.value = false
        }
    },
    content = { Text("Cancel") }
)
