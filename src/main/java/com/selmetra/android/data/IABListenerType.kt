/*
 * Billing events that BillingManager reports to its listener.
 */
package com.selmetra.android.data

enum class IABListenerType {
    ONLINE_STATUS_CHANGED,
    PRO_PURCHASE_SUCCESSFUL,
    TIP_PURCHASE_SUCCESSFUL,
    PURCHASE_ERROR_OTHER,
    PURCHASE_USER_CANCELLED,
    RESTORE_ERROR,
    PRO_RESTORE_SUCCESSFUL
}
