/*
 * The navigation routes; NavigationComponents registers one destination per route.
 */
package com.selmetra.android.data

enum class Screen(val route: String) {
    Devices("devices"),
    Settings("settings"),
    Control("control"),
    Guide("guide"),
    Pro("pro"),
    Customize("customize"),
    Display("display")
}
