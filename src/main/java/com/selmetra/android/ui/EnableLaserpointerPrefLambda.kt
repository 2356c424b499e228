/*
 * Defines a settings switch keyed by "enable_laserpointer". It takes its title from a string
 * resource, is on by default and shows the icon from LaserpointerIconLambda.
 */
package com.selmetra.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drateren.composeprefs3.ui.PrefsScope
import com.drateren.composeprefs3.ui.prefs.SwitchPref
import com.selmetra.android.R

val EnableLaserpointerPrefLambda: @Composable PrefsScope.() -> Unit = {
    SwitchPref(
        "enable_laserpointer",
        stringResource(R.string.enable_laserpointer),
        defaultValue = true,
        leadingIcon = LaserpointerIconLambda
    )
}
