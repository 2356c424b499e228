/*
 * Pairs a BleCSListenerType event with optional IBleListenerInfo details.
 */
package com.selmetra.android.data.blelistener

class BleCSListenerData(val type: BleCSListenerType, val info: IBleListenerInfo? = null)
