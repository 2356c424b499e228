/*
 * Stores a color as a hex string under the custom page color key, writing into preferences that
 * are open for editing, such as inside a DataStore edit block.
 */
package com.selmetra.android.ui

import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.selmetra.android.extensions.toHexString

internal fun MutablePreferences.setCustomPageColor(color: Color) {
    this[stringPreferencesKey("custom_page_color")] = color.toHexString()
}
