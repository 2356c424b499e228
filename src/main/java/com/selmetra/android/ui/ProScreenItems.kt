/*
 * Holds the small composables that ProScreen lays out. Titles and labels come from string
 * resources, and the alert title and message come from a nullable AlertInfo. The purchase item
 * hands the activity found from its context to ProViewModel.buyProduct along with the product id,
 * while the purchased item is a display-only row. The feature rows differ only in the resource ids
 * they pass to one private helper.
 */
package com.selmetra.android.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.drateren.composeprefs3.ui.prefs.TextPref
import com.selmetra.android.R
import com.selmetra.android.data.AlertInfo
import com.selmetra.android.extensions.findActivity

// The parts ProScreen lays out. ProScreenTipButtons (the tips) lives in ProScreenTipsItem.kt.

@Composable
fun ProScreenTitle() {
    Text(stringResource(R.string.proversion_tips))
}

@Composable
fun ProScreenBackIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

@Composable
fun ProScreenRestoreLabel() {
    // The colour is fixed white and does not follow the theme.
    Text(stringResource(R.string.restore), color = Color.White)
}

@Composable
fun ProScreenAlertButtonLabel() {
    Text(stringResource(R.string.ok))
}

@Composable
fun ProScreenAlertTitle(alertInfo: AlertInfo?) {
    // A null alertInfo, or a null title, shows an empty string instead of failing.
    Text(alertInfo?.title ?: "")
}

@Composable
fun ProScreenAlertText(alertInfo: AlertInfo?) {
    // A null alertInfo, or a null message, also shows an empty text.
    Text(alertInfo?.message ?: "")
}

@Composable
fun ProScreenProVersionTitle() {
    Text(stringResource(R.string.pro_version))
}

// Shown in place of the purchase items once Pro is owned.
@Composable
fun ProScreenProPurchasedItem() {
    // Has no onClick, so the row only shows that Pro is owned.
    TextPref(title = stringResource(R.string.pro_purchased), leadingIcon = {
        Icon(painterResource(R.drawable.check_circle), contentDescription = null)
    })
}

// Buys Pro; the summary shows its price once billing has loaded it.
@Composable
fun ProScreenPurchaseProItem(viewModel: ProViewModel, context: Context, proPrice: String?) {
    // While proPrice is null the summary is empty. buyProduct receives the Activity found from
    // context, so this needs a context that leads to an Activity. The hard-coded product id is the
    // one the purchase is made for, and the item is always enabled.
    TextPref(title = stringResource(R.string.purchase_pro), summary = proPrice, onClick = {
        viewModel.buyProduct(context.findActivity(), "com.selmetra.android.pro")
    }, enabled = true, leadingIcon = {
        Icon(painterResource(R.drawable.star), contentDescription = null)
    })
}

// The five feature items list the Pro features.
@Composable
fun ProScreenButtonFeatureItem() {
    // Arguments are, in order, the title string id, the description string id and the icon
    // drawable id, as ProScreenFeature expects.
    ProScreenFeature(R.string.button_feature_title, R.string.button_feature_description, R.drawable.smartphone_volume_buttons)
}

@Composable
fun ProScreenCustomizeFeatureItem() {
    ProScreenFeature(R.string.customize_feature_title, R.string.customize_feature_description, R.drawable.dashboard_customize)
}

@Composable
fun ProScreenMouseFeatureItem() {
    ProScreenFeature(R.string.mouse_feature_title, R.string.mouse_feature_description, R.drawable.arrow_selector_tool)
}

@Composable
fun ProScreenNotesFeatureItem() {
    ProScreenFeature(R.string.notes_feature_title, R.string.notes_feature_description, R.drawable.speaker_notes)
}

@Composable
fun ProScreenBrightnessFeatureItem() {
    ProScreenFeature(R.string.brightness_feature_title, R.string.brightness_feature_description, R.drawable.brightness_medium)
}

@Composable
private fun ProScreenFeature(title: Int, description: Int, icon: Int) {
    TextPref(title = stringResource(title), summary = stringResource(description), leadingIcon = {
        Icon(painterResource(icon), contentDescription = null)
    })
}

@Composable
fun ProScreenTipsTitle() {
    // Heads the tips section.
    Text(stringResource(R.string.tips))
}
