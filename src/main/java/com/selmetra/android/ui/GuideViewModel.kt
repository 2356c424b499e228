/*
 * Builds the localized list of setup-guide entries for the selected PC system and exposes it as
 * read-only StateFlows, along with the system index and a dropdown flag. On creation it starts
 * collecting the stored system index from DataStore and builds the initial list once.
 * setGuideItems reads the index at the moment it runs, so a later index change reaches guideItems
 * only through another setGuideItems call. Sharing and dropdown toggling are independent of the
 * guide list.
 */
package com.selmetra.android.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selmetra.android.R
import com.selmetra.android.data.GuideItem
import com.selmetra.android.data.GuideMediaType
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

// AndroidViewModel includes the application context to access shared preferences in DataStore.
class GuideViewModel (application: Application) : AndroidViewModel(application) {

    /**
     * Index 0 selects the Windows guides, and every other value selects the Mac guides. It is
     * filled from the "pc_system_key" preference and falls back to 0 when that preference is
     * unset.
     */
    private val _selectedSystemIndex = MutableStateFlow(0)
    val selectedSystemIndex: StateFlow<Int> = _selectedSystemIndex.asStateFlow()

    private val _isDropdownExpanded = MutableStateFlow(false)
    val isDropdownExpanded = _isDropdownExpanded.asStateFlow()

    private val _guideItems = MutableStateFlow<List<GuideItem>>(emptyList())
    val guideItems = _guideItems.asStateFlow()

    /**
     * Builds a new list each time and replaces the flow value, so repeated calls never append
     * duplicates. Windows yields three entries and Mac yields four, and both end with the shared
     * image entry.
     */
    fun setGuideItems() {
        val context = getApplication<Application>().applicationContext

        // guide items and images depend on language
        var language = "en"
        // Only German gets "de". Any other default language, such as French, falls back to "en" in
        // every media URL.
        if (Locale.getDefault().language == Locale.GERMAN.language) language = "de"

        // set list of guide items
        val guideItemsList = mutableListOf<GuideItem>()

        // guide items depend on the selected PC system
        if (_selectedSystemIndex.value == 0) {  // Windows
            // Each entry carries two media URLs for the same step that differ only in light versus
            // dark in their path.
            guideItemsList.add(
                GuideItem(
                    context.getString(R.string.guide1_title),
                    "",
                    true,
                    GuideMediaType.VIDEO,
                    "https://guides.example/assets/app-guide/1_win_light_$language.mp4",
                    "https://guides.example/assets/app-guide/1_win_dark_$language.mp4"
                )
            )
            guideItemsList.add(
                GuideItem(
                    context.getString(R.string.guide2_3_title),
                    context.getString(R.string.guide2_3_description),
                    false,
                    GuideMediaType.VIDEO,
                    "https://guides.example/assets/app-guide/2_win_light_$language.mp4",
                    "https://guides.example/assets/app-guide/2_win_dark_$language.mp4",
                )
            )
        } else {  // Mac
            guideItemsList.add(
                GuideItem(
                    context.getString(R.string.guide1_title),
                    "",
                    true,
                    GuideMediaType.VIDEO,
                    "https://guides.example/assets/app-guide/1_mac_light_$language.mp4",
                    "https://guides.example/assets/app-guide/1_mac_dark_$language.mp4"
                )
            )
            guideItemsList.add(
                GuideItem(
                    context.getString(R.string.guide2mac_title),
                    context.getString(R.string.guide2mac_description),
                    false,
                    GuideMediaType.VIDEO,
                    "https://guides.example/assets/app-guide/2_mac_light_$language.mp4",
                    "https://guides.example/assets/app-guide/2_mac_dark_$language.mp4",
                )
            )
            guideItemsList.add(
                GuideItem(
                    context.getString(R.string.guide2_3_title),
                    context.getString(R.string.guide2_3_description),
                    false,
                    GuideMediaType.VIDEO,
                    "https://guides.example/assets/app-guide/3_mac_light_$language.mp4",
                    "https://guides.example/assets/app-guide/3_mac_dark_$language.mp4",
                )
            )
        }
        // Added after the branch, so it is always the last entry whatever system is selected.
        guideItemsList.add(
            GuideItem(
                context.getString(R.string.guide3_4_title),
                context.getString(R.string.guide3_4_description),
                false,
                GuideMediaType.IMAGE,
                "https://guides.example/assets/app-guide/3_4_droid_light_$language.png",
                "https://guides.example/assets/app-guide/3_4_droid_dark_$language.png"
            )
        )

        // add list of guide items
        viewModelScope.launch {
            // Assigned in a single step, so collectors see only the finished list, never a
            // partially built one.
            _guideItems.value = guideItemsList
        }

    }

    init {
        // get selected system
        val dataStore = getDataStore(application.applicationContext)
        // collectLatest keeps running for the ViewModel's lifetime and updates the index on every
        // preference change.
        viewModelScope.launch {
            dataStore.data.collectLatest { preferences ->
                val indexKey = intPreferencesKey("pc_system_key")
                _selectedSystemIndex.value = preferences[indexKey] ?: 0
            }
        }

        // set initial list with guide items
        setGuideItems()
    }


    /**
     * Wraps a plain-text send intent carrying a fixed link in a system chooser and starts it from
     * the given context.
     */
    fun shareLink(context: Context) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "https://bit.ly/example")
            type = "text/plain"
        }
        // A null title leaves the chooser heading to the system default.
        val shareIntent = Intent.createChooser(sendIntent, null)
        viewModelScope.launch {
            context.startActivity(shareIntent)
        }
    }

    /**
     * A null argument flips the current state, so false becomes true. A non-null value is set as
     * given, so passing false always closes the dropdown.
     */
    fun toggleDropdownExpanded (value: Boolean? = null) {
        _isDropdownExpanded.value = value ?: !isDropdownExpanded.value
    }

}
