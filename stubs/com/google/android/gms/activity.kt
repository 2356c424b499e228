// Stand-in for `com.google.android.gms.activity`, which no registry serves. MainActivity calls
// its one member, `activity.onCreate(this)`, first thing in onCreate; the stand-in has nothing
// to set up, so the call returns at once.
package com.google.android.gms

import android.app.Activity

@Suppress("ClassName")
object activity {
    fun onCreate(activity: Activity) {}
}
