/*
 * Defines a settings switch keyed by "start_presentation_from_beginning", which is longer than its
 * string resource name start_from_beginning. It is on by default and shows the icon from
 * StartFromBeginningIconLambda.
 */
package com.selmetra.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drateren.composeprefs3.ui.PrefsScope
import com.drateren.composeprefs3.ui.prefs.SwitchPref
import com.selmetra.android.R

val StartFromBeginningPrefLambda: @Composable PrefsScope.() -> Unit = {
    SwitchPref(
        "start_presentation_from_beginning",
        stringResource(R.string.start_from_beginning),
        defaultValue = true,
        leadingIcon = StartFromBeginningIconLambda
    )
}
