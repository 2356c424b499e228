/*
 * Defines a settings switch keyed by "auto_switch_notes". It takes its title from a string
 * resource, is on by default and shows the icon from NotesIconLambda.
 */
package com.selmetra.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drateren.composeprefs3.ui.PrefsScope
import com.drateren.composeprefs3.ui.prefs.SwitchPref
import com.selmetra.android.R

val AutoSwitchNotesPrefLambda: @Composable PrefsScope.() -> Unit = {
    SwitchPref(
        "auto_switch_notes",
        stringResource(R.string.auto_switch_notes),
        defaultValue = true,
        leadingIcon = NotesIconLambda
    )
}
