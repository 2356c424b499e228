/*
 * Renders the tip-purchase part of a preferences screen. ProScreenTipsItem puts the whole button
 * grid into a single prefs item and passes in the current product list held by the state.
 * ProScreenTipButtons lays out a title and then six buttons in two rows. Each button takes its
 * price text from the list by position and, when clicked, asks the view model to buy a product id
 * built from that same position.
 */
package com.selmetra.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drateren.composeprefs3.ui.PrefsScope
import com.selmetra.android.R
import com.selmetra.android.data.IABProduct
import com.selmetra.android.extensions.findActivity

/**
 * Reads tipsState.value only inside the item lambda, so the buttons get whatever list the state
 * holds when that lambda runs.
 */
internal fun PrefsScope.ProScreenTipsItem(
    viewModel: ProViewModel,
    context: Context,
    tipsState: State<List<IABProduct>?>
) {
    prefsItem {
        ProScreenTipButtons(viewModel, context, tipsState.value)
    }
}

// Two rows of three tip buttons; button n buys the product "com.selmetra.android.tear<n>"
@Composable
internal fun ProScreenTipButtons(
    viewModel: ProViewModel,
    context: Context,
    tips: List<IABProduct>?
) {
    Column(
        modifier = Modifier.padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            stringResource(id = R.string.tips_title),
            style = MaterialTheme.typography.bodyMedium
        )
        // The column's spacedBy(10.dp) also applies on both sides of this spacer, so the title and
        // the first row end up 10 + 10 + 10 = 30dp apart.
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Button index it runs 0..2, so the label "n." and the product
            // "com.selmetra.android.tear<n>" both use it + 1, so button 1 buys tear1.
            repeat(3) {
                // findActivity is called on click, not during composition, so the activity is
                // looked up only when a purchase starts.
                ElevatedButton(
                    onClick = {
                        viewModel.buyProduct(
                            context.findActivity(),
                            "com.selmetra.android.tear${it + 1}"
                        )
                    }
                ) {
                    // A tip that billing did not deliver shows no price.
                    Column {
                        Text("${1 + it}.")
                        Text(
                            text = tips?.getOrNull(it)?.price ?: "",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Here index runs from 3 to 5, so the labels read "4." to "6.", the products are tear4
            // to tear6 and the prices come from list positions 3 to 5. With a four-item list, only
            // button 4 shows a price.
            for (index in 3 until 6) {
                ElevatedButton(
                    onClick = {
                        viewModel.buyProduct(
                            context.findActivity(),
                            "com.selmetra.android.tear${index + 1}"
                        )
                    }
                ) {
                    Column {
                        Text("${index + 1}.")
                        Text(
                            text = tips?.getOrNull(index)?.price ?: "",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}
