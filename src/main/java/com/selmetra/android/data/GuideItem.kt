/*
 * One guide page: title, text, whether it is the desktop-installation page, and its media for the
 * light and the dark design.
 */
package com.selmetra.android.data

class GuideItem(
    val title: String,
    val description: String,
    private val desktopInstallation: Boolean,
    val mediaType: GuideMediaType,
    val mediaUrlString: String,
    val darkMediaUrlString: String
) {
    fun isDesktopInstallation() = desktopInstallation
}
