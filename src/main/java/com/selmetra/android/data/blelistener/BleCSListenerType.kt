/*
 * Event kinds carried by BleCSListenerData: disconnection and note chunk arrival.
 */
package com.selmetra.android.data.blelistener

enum class BleCSListenerType {
    DISCONNECTED,
    NOTE_CHUNK_RECEIVED
}
