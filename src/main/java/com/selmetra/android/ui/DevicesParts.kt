/*
 * Parts of the Devices screen: a found desktop's row with its signal level and the device list.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmetra.android.R
import no.nordicsemi.android.kotlin.ble.core.ServerDevice

/**
 * One found desktop: its name (or "unknown") and its signal level as four bars. A tap hands the
 * device to onClick.
 */
@Composable
fun BluetoothDeviceItem(
    modifier: Modifier,
    device: ServerDevice,
    onClick: (ServerDevice) -> Unit,
    signalLevel: Int
) {
    // The whole card is the tap target, and onClick receives the same device object that the row
    // shows.
    Card(onClick = { onClick(device) }, modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null name and an empty name both fall back to the unknown string. weight(1f) gives
            // the name all the width the bars leave.
            Text(
                text = device.name?.takeIf { it.isNotEmpty() } ?: stringResource(R.string.unknown),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // The four bars are exposed as one accessibility node whose description holds the raw
            // level number.
            Row(
                modifier = Modifier.semantics { contentDescription = "Signal level $signalLevel" },
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Bars are numbered 1 to 4 and their height is 4 × bar + 2 dp, which gives 6, 10,
                // 14 and 18 dp. Bottom alignment lines them up like a rising meter.
                for (bar in 1..4) {
                    // A bar is lit when its number is at most signalLevel. Level 2 lights bars 1
                    // and 2, a level of 0 or below lights none, and a level of 4 or more lights
                    // all four.
                    Box(
                        Modifier
                            .size(width = 4.dp, height = (4 * bar + 2).dp)
                            .background(if (bar <= signalLevel) MaterialTheme.colorScheme.primary else Color.Gray)
                    )
                }
            }
        }
    }
}

/**
 * The found desktops, keyed by address; a tap connects through the view model.
 */
@Composable
fun DevicesListContent(devices: State<List<ServerDevice>>, viewModel: DevicesViewModel) {
    // The extra bottom padding of 100.dp leaves room below the last row, while the other sides get
    // 8.dp.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 100.dp, start = 8.dp, end = 8.dp, top = 8.dp)
    ) {
        // Reading devices.value here recomposes the list when the State changes. Keys must be
        // unique, as LazyColumn requires, so each address may appear only once. Stable keys let
        // animateItem animate a row as it moves, and each row's signal level is fetched again on
        // every recomposition.
        items(devices.value, key = { it.address }) { device ->
            BluetoothDeviceItem(
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .animateItem(),
                device = device,
                onClick = viewModel::connectToDevice,
                signalLevel = viewModel.getSignalLevel(device)
            )
        }
    }
}
