/*
 * The title and text of an alert that a view model asks its screen to show.
 */
package com.selmetra.android.data

class AlertInfo(val title: String, val message: String)
