/*
 * Pairs a BleDSListenerType event with optional details, such as BleErrorInfo.
 */
package com.selmetra.android.data.blelistener

class BleDSListenerData(val type: BleDSListenerType, val info: IBleListenerInfo? = null)
