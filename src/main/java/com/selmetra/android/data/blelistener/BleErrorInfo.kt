/*
 * Error details for listener events; message id and exception may be null.
 */
package com.selmetra.android.data.blelistener

class BleErrorInfo(val errorMessageId: Int?, val exception: Exception? = null) : IBleListenerInfo
