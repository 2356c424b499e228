/*
 * Draws the laser-pointer drawable as a Material icon described as "Laserpointer";
 * EnableLaserpointerPrefLambda uses it as its leading icon.
 */
package com.selmetra.android.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.selmetra.android.R

val LaserpointerIconLambda: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.laser_pointer), "Laserpointer")
}
