/*
 * Holds the state of a screen where users reorder and recolour control buttons that are stored in
 * a Room-style DAO. Private mutable flows back read-only flows for the dialogs, the bottom sheet,
 * the colour picker, the alert and the selected position. Each editing action first checks the pro
 * flag; without pro it sets the pro-required alert and changes nothing. Writes run on the IO
 * dispatcher through the DAO, then call refreshAllButtons so that allButtons shows the stored
 * result.
 */
package com.selmetra.android.ui

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.selmetra.android.R
import com.selmetra.android.data.AlertInfo
import com.selmetra.android.data.ControlButton
import com.selmetra.android.database.ControlButtonDatabase
import com.selmetra.android.database.ControlButtonRepository
import com.selmetra.android.extensions.toHexString
import com.selmetra.android.helpers.PersistDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CustomizeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Read once from PersistDataManager when the view model is built; nothing in this class
     * changes it later, so every pro check uses this first value.
     */
    private val _hasPro = MutableStateFlow<Boolean>(PersistDataManager.getInstance().hasPro)
    val hasPro = _hasPro.asStateFlow()

    private val _showProCloseDialog = MutableStateFlow<Boolean>(false)
    val showProCloseDialog = _showProCloseDialog.asStateFlow()

    private val _selectedButtonPosition = MutableStateFlow<Int?>(null)
    val selectedButtonPosition = _selectedButtonPosition.asStateFlow()

    private val _showBottomSheet = MutableStateFlow<Boolean>(false)
    val showBottomSheet = _showBottomSheet.asStateFlow()

    private val _showColorPicker = MutableStateFlow<Boolean>(false)
    val showColorPicker = _showColorPicker.asStateFlow()

    private val _alertInfo = MutableStateFlow<AlertInfo?>(null)
    val alertInfo = _alertInfo.asStateFlow()

    /**
     * The DAO is used directly for single-button reads and updates, while the repository wraps the
     * same DAO for the shared list and its refresh.
     */
    private val dao = ControlButtonDatabase.getInstance(application).controlButtonDao()
    private val repository = ControlButtonRepository(dao)
    val allButtons: LiveData<List<ControlButton>>

    init {
        // allButtons is assigned in init so that it is set before refreshAllButtons runs on the
        // next line.
        allButtons = repository.allButtons
        repository.refreshAllButtons()
        // Users without pro are shown the pro dialog on entering the screen
        if (!hasPro.value) {
            _showProCloseDialog.value = true
        }
    }

    /**
     * Fills alertInfo with the pro-required title and description from string resources; the UI
     * shows an alert while this value is non-null.
     */
    private fun showProDialog() {
        viewModelScope.launch {
            val resources = getApplication<Application>().applicationContext.resources
            _alertInfo.value = AlertInfo(
                resources.getString(R.string.pro_required_title),
                resources.getString(R.string.pro_required_description)
            )
        }
    }

    fun bottomSheetToggleColorPicker(value: Boolean) {
        if (!hasPro.value) {
            showProDialog()
            return
        }

        viewModelScope.launch {
            _showColorPicker.value = value
        }
    }

    fun hideAlert() {
        viewModelScope.launch {
            _alertInfo.value = null
        }
    }

    fun hideBottomSheet() {
        viewModelScope.launch {
            _showBottomSheet.value = false
        }
    }

    fun hideProCloseDialog() {
        viewModelScope.launch {
            _showProCloseDialog.value = false
        }
    }

    fun onBottomSheetColorChanged(value: Color) {
        if (!hasPro.value) {
            showProDialog()
            return
        }

        // Negative or null positions are skipped, so nothing is written until onButtonClicked has
        // stored a real position.
        selectedButtonPosition.value?.takeIf { it >= 0 }?.let {
            viewModelScope.launch(Dispatchers.IO) {
                val button = dao.getAtPosition(selectedButtonPosition.value!!)
                if (button != null) {
                    button.customColorHex = value.toHexString()
                    dao.update(button)
                    // The list only shows the change after this refresh; dao.update on its own
                    // does not update allButtons here.
                    repository.refreshAllButtons()
                }
            }
        }
    }

    fun onBottomSheetUseCustomColorChanged(value: Boolean) {
        if (!hasPro.value) {
            showProDialog()
            return
        }

        selectedButtonPosition.value?.takeIf { it >= 0 }?.let {
            viewModelScope.launch(Dispatchers.IO) {
                val button = dao.getAtPosition(selectedButtonPosition.value!!)
                if (button != null) {
                    button.useCustomColor = value
                    dao.update(button)
                    repository.refreshAllButtons()
                }
            }
        }
    }

    /**
     * Only when pro is set does this store the tapped position and open the bottom sheet that the
     * colour handlers then edit.
     */
    fun onButtonClicked(buttonPosition: Int) {
        if (!hasPro.value) {
            showProDialog()
            return
        }

        viewModelScope.launch {
            _selectedButtonPosition.value = buttonPosition
            _showBottomSheet.value = true
        }
    }

    /**
     * Refills storage with the default buttons and reloads the list; unlike the editing actions,
     * this has no pro check.
     */
    fun onButtonsInvalid() {
        viewModelScope.launch {
            ControlButton.getDefaultButtons().forEach {
                repository.insertButton(it)
            }
            repository.refreshAllButtons()
        }
    }

    /**
     * Edits are stored at once with pro; without pro none was kept, so Done shows the pro alert.
     */
    fun hasItemChanged(): Boolean = !hasPro.value

    /**
     * Lets the UI ask for the pro alert directly, for example after hasItemChanged returns true.
     */
    fun showAlert() = showProDialog()

    /**
     * Gives the button at this position its default colour back; its position stays.
     */
    fun resetButton(buttonPosition: Int) {
        if (!hasPro.value) {
            showProDialog()
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            val button = dao.getAtPosition(buttonPosition)
            // Matches on functionId, so only the colour fields are copied; if no default shares
            // that functionId, nothing is written.
            val default = ControlButton.getDefaultButtons().find { it.functionId == button?.functionId }
            if (button != null && default != null) {
                button.useCustomColor = default.useCustomColor
                button.customColorHex = default.customColorHex
                dao.update(button)
                repository.refreshAllButtons()
            }
        }
    }

    /**
     * Stores every default button again (order and colours), then reloads the list.
     */
    fun reset() {
        if (!hasPro.value) {
            showProDialog()
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            ControlButton.getDefaultButtons().forEach {
                dao.insert(it)
            }
            repository.refreshAllButtons()
        }
    }

    /**
     * Shows a caller-supplied alert through the same alertInfo flow, with no pro check.
     */
    fun showErrorAlert(title: String, description: String) {
        viewModelScope.launch {
            _alertInfo.value = AlertInfo(title, description)
        }
    }

    fun switchButtons(fromButtonPosition: Int, toButtonPosition: Int) {
        if (!hasPro.value) {
            showProDialog()
            return
        }

        // A drop onto the same position is ignored, so no writes or refresh happen.
        if (fromButtonPosition == toButtonPosition) {
            return
        }

        // Swap the positions of the two buttons
        viewModelScope.launch(Dispatchers.IO) {
            val fromButton = dao.getAtPosition(fromButtonPosition)
            if (fromButton != null) {
                fromButton.position = toButtonPosition
                // toButton is read before either update is saved, so the lookup still finds the
                // other button rather than fromButton. For example, moving 2 to 5 sets A to 5 and
                // B to 2. If nothing is at position 5, neither button is saved.
                val toButton = dao.getAtPosition(toButtonPosition)
                if (toButton != null) {
                    toButton.position = fromButtonPosition
                    dao.update(fromButton)
                    dao.update(toButton)
                    repository.refreshAllButtons()
                }
            }
        }
    }
}
