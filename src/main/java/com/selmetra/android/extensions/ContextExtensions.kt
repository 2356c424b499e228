/*
 * Finds the Activity behind a Context by walking its ContextWrapper chain; null when there is none.
 */
package com.selmetra.android.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

fun Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
