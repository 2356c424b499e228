/*
 * Chooses what the devices screen shows from three inputs, checked in order. A missing permission
 * shows a request prompt. Otherwise a Bluetooth-or-GPS-disabled flag animates between a prompt
 * with a Scan button and the device area. That area animates again on whether the device list is
 * empty. Reading the State values here means a change in any of them recomposes and re-picks the
 * branch, while permission results return through the caller's launcher and scanning goes through
 * the view model.
 */
package com.selmetra.android.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.selmetra.android.R
import no.nordicsemi.android.kotlin.ble.core.ServerDevice

/**
 * Declared on AnimatedContentScope so it can be used as the content of an outer AnimatedContent.
 * permissionMissing is a plain Boolean checked before any State flag, so the disabled prompt never
 * shows while a permission is missing.
 */
@Composable
fun AnimatedContentScope.DevicesScreenContent(
    padding: PaddingValues,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bleOrGpsDisabled: State<Boolean>,
    viewModel: DevicesViewModel,
    devices: State<List<ServerDevice>>,
    navController: NavController,
    isScanning: State<Boolean>,
    permissionMissing: Boolean
) {
    when {
        permissionMissing -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 25.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    painter = painterResource(R.drawable.bluetooth_disabled),
                    contentDescription = "Bluetooth disabled Icon",
                    modifier = Modifier.size(75.dp),
                    tint = Color.Gray
                )
                // Build.VERSION_CODES.S is API 31. From there up, the title asks for the Bluetooth
                // permissions, and below it for location, matching the arrays the button requests.
                Text(
                    text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        stringResource(R.string.bluetooth_permission_title)
                    else stringResource(R.string.gps_permission_title),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        stringResource(R.string.bluetooth_permission_description)
                    else stringResource(R.string.gps_permission_description),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.Gray
                )
                Spacer(Modifier.height(5.dp))
                // On API 31 and above the launcher gets BLUETOOTH_SCAN, BLUETOOTH_CONNECT and
                // ACCESS_FINE_LOCATION, and below it only ACCESS_FINE_LOCATION, since the two
                // Bluetooth permissions exist only from API 31. The granted map goes to the
                // callback the caller registered with the launcher.
                Button(
                    content = { Text("Request Permission") },
                    onClick = {
                        permissionLauncher.launch(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                arrayOf(
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                )
                            else
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                        )
                    }
                )
            }
        }
        else -> {
            // Animates whenever bleOrGpsDisabled flips. The branch is picked from the lambda's
            // disabled parameter rather than from bleOrGpsDisabled.value, so the outgoing content
            // keeps showing its own state while the transition runs.
            AnimatedContent(targetState = bleOrGpsDisabled.value, label = "Bluetooth & GPS disabled Animation") { disabled ->
                when {
                    disabled -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(padding)
                                .padding(horizontal = 25.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Same icon as the permission prompt; only the texts and the button
                            // action differ between the two prompts.
                            Icon(
                                painter = painterResource(R.drawable.bluetooth_disabled),
                                contentDescription = "Bluetooth disabled Icon",
                                modifier = Modifier.size(75.dp),
                                tint = Color.Gray
                            )
                            Text(
                                text = stringResource(R.string.bluetooth_gps_disabled_title),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleLarge
                            )
                            Spacer(Modifier.height(5.dp))
                            Text(
                                text = stringResource(R.string.bluetooth_gps_disabled_description),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.Gray
                            )
                            Spacer(Modifier.height(5.dp))
                            // Tapping Scan only calls scanForDevices on the view model. This
                            // prompt goes away only when bleOrGpsDisabled becomes false.
                            Button(
                                content = { Text("Scan") },
                                onClick = { viewModel.scanForDevices() }
                            )
                        }
                    }
                    else -> {
                        // Inner animation keyed on whether the device list is empty. That Boolean
                        // arrives as it and is passed first to DevicesScreenAnimatedContent,
                        // together with the scanning state and the live device list.
                        AnimatedContent(devices.value.isEmpty(), label = "Devices Empty Animation") {
                            // The trailing lambda hands DevicesScreenAnimatedContent a composable
                            // that shows the setup_computer string; where it appears is decided
                            // inside that function.
                            DevicesScreenAnimatedContent(it, padding, navController, viewModel, isScanning, devices) {
                                Text(stringResource(R.string.setup_computer))
                            }
                        }
                    }
                }
            }
        }
    }
}
