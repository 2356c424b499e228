/*
 * Draws the text-insert-top drawable as a Material icon described as "Start from beginning";
 * StartFromBeginningPrefLambda shows it as its leading icon.
 */
package com.selmetra.android.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.selmetra.android.R

val StartFromBeginningIconLambda: @Composable () -> Unit = {
    Icon(
        painterResource(R.drawable.text_insert_top),
        contentDescription = "Start from beginning"
    )
}
