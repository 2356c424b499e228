/*
 * Declares a two-value state telling whether something is pressed or idle.
 */
package com.selmetra.android.ui

enum class ClickState { Pressed, Idle }
