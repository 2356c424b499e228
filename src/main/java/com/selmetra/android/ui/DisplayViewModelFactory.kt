/*
 * Builds DisplayViewModel instances with the Application given to the factory, since that view
 * model needs a constructor argument.
 */
package com.selmetra.android.ui

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DisplayViewModelFactory(private val application: Application) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        // Also accepts supertypes such as ViewModel itself, because DisplayViewModel is assignable
        // to them.
        if (modelClass.isAssignableFrom(DisplayViewModel::class.java)) {
            return DisplayViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: DisplayViewModel")
    }
}
