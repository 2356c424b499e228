/*
 * Draws the speaker-notes drawable as a Material icon described as "Notes";
 * AutoSwitchNotesPrefLambda uses it as its leading icon.
 */
package com.selmetra.android.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.selmetra.android.R

val NotesIconLambda: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.speaker_notes), "Notes")
}
