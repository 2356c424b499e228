package com.selmetra.android.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.selmetra.android.R
import com.selmetra.android.data.Screen

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(navController: NavController) {
    val context = LocalContext.current
    // Scope the view model to the current back stack entry when there is one
    val viewModel: DevicesViewModel = navController.currentBackStackEntry?.let {
        viewModel(viewModelStoreOwner = it, factory = DevicesViewModelFactory(context.applicationContext as Application))
    } ?: viewModel(factory = DevicesViewModelFactory(context.applicationContext as Application))
    val bleDevices = viewModel.devices.collectAsState()
    
    val isScanning = viewModel.isScanning.collectAsState()
    val isConnecting = viewModel.isConnecting.collectAsState()
    val showControlPage = viewModel.showControlPage.collectAsState()
    val alertText = viewModel.alertInfo.collectAsState()
    val permissionsMissing = viewModel.permissionsMissing.collectAsState()
    val bleOrGpsDisabled = viewModel.bleOrGpsDisabled.collectAsState()
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = remember(viewModel, context) {
            { result -> viewModel.onPermissionStateUpdated(context, result) }
        }
    )
    val showGuide = viewModel.showGuide.collectAsState()
    
    // Start listening and scanning when the screen is first composed
    LaunchedEffect(true) {
        // This runs each time the screen enters composition, including on return from the guide or
        // control screen, so scanning restarts there too.
        viewModel.setListener()
        viewModel.scanForDevices()
    }

    // Show the guide when the view model asks for it
    LaunchedEffect(showGuide.value) {
        // The effect also reruns when the flag turns false, so this check keeps that run from
        // doing anything.
        if (showGuide.value) {
            // Mark guide as shown in DataStore
            context.getDataStore().edit { it[DataStoreKeys.GUIDE_SHOWN] = true }
            // The DataStore write is suspending and finishes before the flag is cleared and the
            // screen changes. Clearing it first keeps the effect from navigating again when this
            // screen comes back.
            viewModel.guideShown()
            navController.navigate(Screen.Guide.route)
        }
    }

    // Navigate to control page when the view model asks for it
    LaunchedEffect(showControlPage.value) {
        if (showControlPage.value) {
            // Clear the flag before navigating. If it were still true on return, the effect would
            // run again on entry and reopen the control page.
            viewModel.resetShowControlPageBool()
            navController.navigate(Screen.Control.route)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(R.string.select_device), color = MaterialTheme.colorScheme.primary)
                },
                colors = TopAppBarDefaults.topAppBarColors()
            )
        },
        content = { padding ->
            // Show connecting overlay
            if (isConnecting.value) {
                // A stable no-op dismiss, with back and outside taps disabled, keeps the overlay
                // up until isConnecting turns false.
                val dismiss = remember { {} }
                Dialog(
                    onDismissRequest = dismiss,
                    properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
                ) {
                    Text(text = stringResource(R.string.connecting))
                }
            }
            
            // Show error dialog
            alertText.value?.let { error ->
                val bgColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp)
                // Dismissing the dialog and pressing OK both hide the alert through the view
                // model.
                val dismiss = remember(viewModel) {{viewModel.hideAlert()}}
                AlertDialog(
                    confirmButton = {
                        TextButton(onClick = {viewModel.hideAlert()}) { Text("OK") }
                    },
                    onDismissRequest = dismiss, title = { Text(text =error.title)
                                                          }, text = {
                        Text(error.message)
                    }, containerColor = bgColor)
            }
            
            androidx.compose.animation.AnimatedContent(
                label = "Missing permissions Animation",
                targetState = permissionsMissing.value
            ) { state ->
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .padding(horizontal = 25.dp, vertical = 25.dp)
                        .fillMaxSize(),
                    verticalArrangement = if (state) Arrangement.Center else Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This branches on the AnimatedContent state rather than the live flag, so the
                    // outgoing layout keeps its own content during the transition.
                    if (state) {
                        
                        Text(
                            stringResource(R.string.permission_required_description),
                            color = MaterialTheme.colorScheme.secondary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        
                        Spacer(modifier = androidx.compose.ui.Modifier.height(20.dp))
                        Button(onClick = {
                            permissionLauncher.launch(
                                PermissionManager.requiredPermissions
                            )
                        }) {
                            Text(text = stringResource(R.string.grant_permission))
                        }
                    }
                    else {
                        if (bleOrGpsDisabled.value) {
                            // This shadows the outer context; both come from LocalContext.
                            val context = LocalContext.current
                            Text(
                                text = "请求开启GPS/蓝牙权限以扫描可用设备",
                                color = MaterialTheme.colorScheme.secondary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            // Both settings screens are started one after the other. Bluetooth
                            // settings opens last and ends up on top, and going back reveals
                            // location settings.
                            Button(onClick = {context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                            }) {
                                Text("前往打开")
                            }
                        } else {
                            // A non-empty list always wins, even while a scan is still running.
                            // The spinner shows only for an empty list during a scan, and the hint
                            // only when idle with nothing found.
                            if (bleDevices.value.isNotEmpty()) {
                                LazyColumn(
                                    contentPadding = PaddingValues(
                                        bottom = 100.dp,
                                        start = 8.dp,
                                        end = 8.dp,
                                        top = 8.dp
                                    )
                                ) {
                                    // Items are keyed by address, so each row keeps its identity
                                    // and placement animation as the list updates. Addresses must
                                    // be unique, because LazyColumn rejects duplicate keys. New
                                    // rows appear without a fade, while removed rows fade out.
                                    items(bleDevices.value, key = { it.address }) { blueTooth ->
                                        BluetoothDeviceItem(
                                            modifier = androidx.compose.ui.Modifier
                                                .padding(
                                                    vertical = 4.dp
                                                )
                                                .animateItem(
                                                    fadeInSpec = null,
                                                    fadeOutSpec = spring(stiffness = Spring.StiffnessMedium),
                                                    placementSpec = spring(
                                                        stiffness = Spring.StiffnessMediumLow,
                                                        visibilityThreshold = IntOffset.VisibilityThreshold
                                                    )
                                                ),
                                            device = blueTooth,
                                            onClick = viewModel::connectToDevice,
                                            signalLevel = viewModel.getSignalLevel(blueTooth)
                                        )
                                    }
                                }
                            } else if (isScanning.value) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    modifier = androidx.compose.ui.Modifier.fillMaxWidth()
                                ) {
                                    LoadingIndicator()
                                    Spacer(modifier = androidx.compose.ui.Modifier.height(15.dp))
                                    Text(
                                        stringResource(R.string.search_computer_title),
                                        color = MaterialTheme.colorScheme.secondary,
                                        style = MaterialTheme.typography.headlineSmall,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            } else Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                modifier = androidx.compose.ui.Modifier.fillMaxWidth()
                            ) {
                                Text(
                                    stringResource(R.string.make_sure_device_and_app_nearby),
                                    color = MaterialTheme.colorScheme.secondary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(modifier = androidx.compose.ui.Modifier.height(20.dp))
                                // This opens the guide directly and, unlike the automatic path,
                                // does not write the guide-shown flag.
                                Button(onClick = {navController.navigate(Screen.Guide.route)}) {
                                    Text(text = stringResource(R.string.setup_computer))
                                }
                                
                            }
                        }
                    }
                }
                
            }
        }
    )
}
