// Stand-in for the unpublished preferences library com.drateren.composeprefs3 (this part replaces its
// TextPref, SwitchPref and DropDownPref), written for this app with only the parameters the app
// calls. Each pref reads its key from the DataStore of the enclosing PrefsScreen, shows the stored
// value or its default, writes the user's change back and then calls the change callback.
package com.drateren.composeprefs3.ui.prefs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drateren.composeprefs3.ui.LocalPrefsDataStore
import kotlinx.coroutines.launch

/** One pref line: optional icon, title with optional summary, optional trailing control. */
@Composable
private fun PrefRow(
    title: String,
    summary: String?,
    leadingIcon: @Composable (() -> Unit)?,
    modifier: Modifier,
    trailing: @Composable () -> Unit = {}
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leadingIcon != null) {
            leadingIcon()
            Spacer(Modifier.width(16.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title)
            if (summary != null) {
                Text(
                    summary,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        trailing()
    }
}

/** A text line; clickable only when onClick is given. */
@Composable
fun TextPref(
    title: String,
    summary: String? = null,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    leadingIcon: @Composable (() -> Unit)? = null
) {
    PrefRow(
        title = title,
        summary = summary,
        leadingIcon = leadingIcon,
        modifier = if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier
    )
}

/** A switch stored as a Boolean under key; the whole row toggles it. */
@Composable
fun SwitchPref(
    key: String,
    title: String,
    modifier: Modifier = Modifier,
    summary: String? = null,
    defaultValue: Boolean = false,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null
) {
    val dataStore = LocalPrefsDataStore.current
    val preferences by remember(dataStore) { dataStore.data }.collectAsState(initial = null)
    val checked = preferences?.get(booleanPreferencesKey(key)) ?: defaultValue
    val scope = rememberCoroutineScope()
    PrefRow(
        title = title,
        summary = summary,
        leadingIcon = leadingIcon,
        modifier = modifier.toggleable(value = checked, role = Role.Switch) { newValue ->
            scope.launch {
                dataStore.edit { it[booleanPreferencesKey(key)] = newValue }
                onCheckedChange?.invoke(newValue)
            }
        }
    ) {
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A choice among entries (stored value to label), stored as a String under key. Clicking opens a
 * menu of the labels; with useSelectedAsSummary the chosen entry's label is the summary.
 */
@Composable
fun DropDownPref(
    key: String,
    title: String,
    modifier: Modifier = Modifier,
    summary: String? = null,
    defaultValue: String? = null,
    onValueChange: ((String) -> Unit)? = null,
    useSelectedAsSummary: Boolean = false,
    entries: Map<String, String> = mapOf()
) {
    val dataStore = LocalPrefsDataStore.current
    val preferences by remember(dataStore) { dataStore.data }.collectAsState(initial = null)
    val selected = preferences?.get(stringPreferencesKey(key)) ?: defaultValue
    var expanded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Box(modifier) {
        PrefRow(
            title = title,
            summary = if (useSelectedAsSummary) selected?.let { entries[it] } ?: summary else summary,
            leadingIcon = null,
            modifier = Modifier.clickable { expanded = true }
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            entries.forEach { (value, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = {
                    expanded = false
                    scope.launch {
                        dataStore.edit { it[stringPreferencesKey(key)] = value }
                        onValueChange?.invoke(value)
                    }
                })
            }
        }
    }
}
