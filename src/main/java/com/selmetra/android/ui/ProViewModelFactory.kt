/*
 * Builds ProViewModel with the Application it holds, for any requested class that ProViewModel can
 * be assigned to.
 */
package com.selmetra.android.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ProViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ProViewModel::class.java)) {
            return ProViewModel(application) as T
        }
        // A request for any unrelated class fails here.
        throw IllegalArgumentException("Unknown ViewModel class: ProViewModel")
    }
}
