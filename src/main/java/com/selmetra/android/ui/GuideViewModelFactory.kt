/*
 * Supplies ViewModelProvider with GuideViewModel instances built from the stored Application, and
 * rejects requests for any other class.
 */
package com.selmetra.android.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class GuideViewModelFactory (private val application: Application) : ViewModelProvider.Factory {
    override fun<T : ViewModel> create(modelClass: Class<T>): T {
        // This check also passes when a supertype such as ViewModel is requested.
        if (modelClass.isAssignableFrom(GuideViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return GuideViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: GuideViewModel")
    }
}
