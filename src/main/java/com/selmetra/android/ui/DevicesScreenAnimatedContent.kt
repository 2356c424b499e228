/*
 * Shows one of two bodies of the devices screen, chosen by showSearch: a centered search
 * placeholder with a guide button and spinner, or a pull-to-refresh list of found devices. The
 * caller owns the scan state and the device list, passes them in as State objects, and this code
 * only reads them. A pull gesture asks the view model to scan again. The list itself is drawn by
 * DevicesListContent.
 */
package com.selmetra.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.selmetra.android.R
import com.selmetra.android.data.Screen
import no.nordicsemi.android.kotlin.ble.core.ServerDevice

/**
 * The AnimatedContentScope receiver means this can only be called from inside an AnimatedContent
 * content lambda. guideButtonContent fills the guide button's row, so the caller picks its label
 * and icon.
 */
@Composable
internal fun AnimatedContentScope.DevicesScreenAnimatedContent(
    showSearch: Boolean,
    paddingValues: PaddingValues,
    navController: NavController,
    viewModel: DevicesViewModel,
    isScanning: State<Boolean>,
    devices: State<List<ServerDevice>>,
    guideButtonContent: @Composable RowScope.() -> Unit
) {
    // Only the list branch reads isScanning and devices. The placeholder branch looks the same
    // whatever their values.
    if (showSearch) {
        // The scaffold insets are applied first and the 25dp side margin is added on top, so the
        // text never runs under the system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 25.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search Icon",
                modifier = Modifier.size(75.dp),
                tint = Color.Gray
            )
            Text(
                text = stringResource(R.string.search_computer_title),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(5.dp))
            // The description is built from three string resources so that only the middle one is
            // bold. The order of the appends is the reading order.
            val annotatedString = buildAnnotatedString {
                append(stringResource(R.string.search_computer_description1))
                withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(stringResource(R.string.search_computer_description_name))
                }
                append(stringResource(R.string.search_computer_description2))
            }
            Text(
                text = annotatedString,
                color = Color.Gray,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(5.dp))
            // Each tap calls navigate with the guide route, which pushes a new guide entry onto
            // the back stack.
            Button(onClick = {
                navController.navigate(Screen.Guide.route)
            }, content = guideButtonContent)
            Spacer(modifier = Modifier.height(10.dp))
            // The spinner is indeterminate and always shown in this branch, even when no scan is
            // running.
            CircularProgressIndicator()
        }
    } else {
        Column(
            modifier = Modifier
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.computer_shown_unknown),
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 5.dp),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
            // Reading isScanning.value here makes this composable recompose when the scan state
            // changes. The refresh indicator stays visible until the view model sets it back to
            // false.
            PullToRefreshBox(
                isRefreshing = isScanning.value,
                onRefresh = {
                    viewModel.scanForDevices()
                }
            ) {
                // The State holders are passed on rather than their values, so the list reads the
                // devices itself and recomposes on its own.
                DevicesListContent(devices, viewModel)
            }
        }
    }
}
