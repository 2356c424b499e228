/*
 * Event kinds for BleDSListenerData: setup failures, disconnection, errors, connection outcomes.
 */
package com.selmetra.android.data.blelistener

enum class BleDSListenerType {
    PERMISSION_MISSING,
    BLUETOOTH_OR_GPS_DISABLED,
    DISCONNECTED,
    ERROR,
    CONNECTION_REJECTED,
    CONNECTION_ACCEPTED
}
