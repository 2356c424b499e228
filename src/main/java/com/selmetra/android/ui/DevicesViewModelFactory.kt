/*
 * Builds DevicesViewModel with the Application for a ViewModelProvider and rejects any other
 * requested class.
 */
package com.selmetra.android.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class DevicesViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also accepts ViewModel or any other supertype, because DevicesViewModel can be
        // assigned to it.
        if (modelClass.isAssignableFrom(DevicesViewModel::class.java)) {
            return DevicesViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: DevicesViewModel")
    }
}
