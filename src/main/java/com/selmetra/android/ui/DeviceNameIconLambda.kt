/*
 * Draws the device-hub drawable as a Material icon, with "Device name" as its accessibility
 * description.
 */
package com.selmetra.android.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.selmetra.android.R

val DeviceNameIconLambda: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.device_hub),
        "Device name"
    )
}
