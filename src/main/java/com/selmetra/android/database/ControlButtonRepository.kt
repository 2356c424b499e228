/*
 * Loads control buttons on the IO dispatcher and publishes them through the allButtons LiveData,
 * which stays empty until refreshAllButtons runs. Inserts suspend until stored, so a refresh after
 * them reads them.
 */
package com.selmetra.android.database

import androidx.lifecycle.MutableLiveData
import com.selmetra.android.data.ControlButton
import com.selmetra.android.helpers.PersistDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ControlButtonRepository(
    private val controlButtonDao: ControlButtonDao
) {
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    val allButtons = MutableLiveData<List<ControlButton>>()

    fun refreshAllButtons() {
        coroutineScope.launch(Dispatchers.IO) {
            // Only pro users get their stored buttons; others get the defaults
            if (PersistDataManager.getInstance().hasPro) {
                // postValue is needed because this block runs on an IO thread, not main. Rows
                // keep their insert order, so they are put in position order here.
                allButtons.postValue(controlButtonDao.getAll().sortedBy { it.position })
            } else {
                allButtons.postValue(ControlButton.getDefaultButtons())
            }
        }
    }

    /**
     * REPLACE conflict handling means a button with an existing key overwrites the stored row.
     */
    suspend fun insertButton(controlButton: ControlButton) {
        controlButtonDao.insert(controlButton)
    }
}
