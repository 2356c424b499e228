/*
 * One notes chunk as received from the desktop's notes characteristic.
 */
package com.selmetra.android.data.blelistener

class BleNotesInfo(val chunk: ByteArray) : IBleListenerInfo
