/*
 * Draws the check-circle drawable as a Material icon, with "Check" as its accessibility
 * description.
 */
package com.selmetra.android.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.selmetra.android.R

val CheckIconLambda: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.check_circle),
        "Check")
}
