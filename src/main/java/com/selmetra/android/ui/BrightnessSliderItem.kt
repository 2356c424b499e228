/*
 * Builds the content for one preferences entry: a row holding a brightness slider and a label with
 * its value rounded to two decimals. The slider reads adjustmentValue and is enabled only while
 * adjustBrightness is true. Each value change goes straight to viewModel.changeScreenBrightness
 * and is then saved through saveBrightness in the caller's coroutine scope.
 */
package com.selmetra.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.drateren.composeprefs3.ui.PrefsScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Returns a lambda instead of composing directly, so it can be supplied as PrefsScope content;
 * reading the passed State objects inside it subscribes that content to their changes.
 */
fun brightnessSliderItem(
    viewModel: DisplayViewModel,
    coroutineScope: CoroutineScope,
    settingsDataStore: DataStore<Preferences>,
    adjustmentValue: MutableFloatState,
    adjustBrightness: MutableState<Boolean>
): @Composable PrefsScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Slider(
            value = adjustmentValue.floatValue,
            onValueChange = { newValue ->
                viewModel.changeScreenBrightness(newValue)

                coroutineScope.launch {
                    // A drag fires onValueChange repeatedly, and each call launches its own save,
                    // so one drag can start many writes.
                    saveBrightness(settingsDataStore, viewModel, newValue)
                }

            },
            modifier = Modifier.weight(1f),
            enabled = adjustBrightness.value,
            valueRange = 0f..1f
        )
        // The label after this gap is 40.dp wide: 0.456 becomes 45.6, rounds to 46 and shows as
        // 0.46, while 0.5 shows as 0.5.
        Spacer(modifier = Modifier.width(10.dp))
        // Current value rounded to two decimals
        Text(
            text = ((adjustmentValue.floatValue * 100.0).roundToInt() / 100.0).toString(),
            modifier = Modifier.width(40.dp)
        )
    }
}
