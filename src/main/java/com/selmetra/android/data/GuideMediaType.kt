/*
 * What a guide page shows above its text.
 */
package com.selmetra.android.data

enum class GuideMediaType {
    VIDEO,
    IMAGE
}
