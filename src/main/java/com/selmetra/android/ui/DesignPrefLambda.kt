/*
 * Builds the design setting as a row that holds a brightness icon beside a dropdown, whose choice
 * is stored under the key "design". The dropdown offers three entries (system, light and dark
 * design) and shows the selected entry's label as its summary. The icon is placed in the row here,
 * not passed to the dropdown as a leading icon.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drateren.composeprefs3.ui.PrefsScope
import com.drateren.composeprefs3.ui.prefs.DropDownPref
import com.selmetra.android.R

/**
 * The Row pads 15 dp on its start side and centres its children vertically, so the icon sits level
 * with the dropdown beside it.
 */
val DesignPrefLambda: @Composable PrefsScope.() -> Unit = {
    Row(
        Modifier.padding(start = 15.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        Icon(painterResource(R.drawable.brightness_medium),
            "Brightness")
        // The default "0" matches the system-design entry; a new default must also
        // be one of the entries keys.
        DropDownPref(
            "design",
            stringResource(R.string.design),
            defaultValue = "0",
            useSelectedAsSummary = true,
            entries = mapOf(
                "0" to stringResource(R.string.apply_system_design),
                "1" to stringResource(R.string.light_design),
                "2" to stringResource(R.string.dark_design)
            )
        )
    }
}
