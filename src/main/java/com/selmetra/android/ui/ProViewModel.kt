/*
 * Exposes in-app purchase state to the UI as read-only StateFlows: the pro upgrade's price, the
 * tip products, a loading flag, a pending alert and whether pro is owned. On creation it connects
 * a BillingManager, whose callback sends every billing event to onStateChanged, which turns
 * connection changes, purchase results and restore results into flow updates. buyProduct and
 * restore raise the loading flag before handing off to the billing manager, and each purchase or
 * restore result event lowers it again. The UI clears a shown alert with hideAlert and must call
 * onDispose to disconnect billing.
 */
package com.selmetra.android.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selmetra.android.R
import com.selmetra.android.data.AlertInfo
import com.selmetra.android.data.IABListenerType
import com.selmetra.android.data.IABProduct
import com.selmetra.android.helpers.BillingManager
import com.selmetra.android.helpers.KeystoreManager
import com.selmetra.android.helpers.PersistDataManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProViewModel(application: Application) : AndroidViewModel(application) {
    private val keystoreManager = KeystoreManager()
    private val persistDataManager = PersistDataManager.getInstance()

    private val _proPrice = MutableStateFlow<String?>(null)
    val proPrice: StateFlow<String?> = _proPrice.asStateFlow()

    private val _tips = MutableStateFlow<List<IABProduct>?>(null)
    val tips: StateFlow<List<IABProduct>?> = _tips.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _alertInfo = MutableStateFlow<AlertInfo?>(null)
    val alertInfo: StateFlow<AlertInfo?> = _alertInfo.asStateFlow()

    /**
     * Seeded from the persisted flag so pro ownership is known before billing connects; pro
     * purchases and restores update both this flow and the persisted value.
     */
    private val _hasPro = MutableStateFlow(persistDataManager.hasPro)
    val hasPro: StateFlow<Boolean> = _hasPro.asStateFlow()

    /**
     * Must stay above the init block, because Kotlin runs property initializers and init blocks in
     * declaration order and connect would otherwise see an uninitialized field.
     */
    private val billingManager = BillingManager(application.applicationContext)

    init {
        billingManager.connect { data, dataObj ->
            onStateChanged(data, dataObj)
        }
    }

    /**
     * The meaning of data depends on type; only ONLINE_STATUS_CHANGED reads it, as a Boolean
     * connection state.
     */
    private fun onStateChanged(type: IABListenerType, data: Any?) {
        when (type) {
            IABListenerType.ONLINE_STATUS_CHANGED -> {
                // A null or non-Boolean payload ends handling with no state change.
                val connected = data as? Boolean ?: return
                if (connected) {
                    // Products are fetched only after a connection is reported. With products pro,
                    // tipA and tipB, proPrice becomes pro's price and tips becomes [tipA, tipB].
                    // With a null list, proPrice is null and tips is empty.
                    billingManager.getProducts { products ->
                        viewModelScope.launch {
                            // Launching in viewModelScope moves the write onto the main
                            // dispatcher, whatever thread the billing callback runs on.
                            _proPrice.value = products?.find { it.id == "com.selmetra.android.pro" }?.price
                        }
                        // Every product other than the pro upgrade is offered as a tip
                        val others = products?.filter { it.id != "com.selmetra.android.pro" } ?: emptyList()
                        // The list is copied into a new ArrayList before it is published.
                        viewModelScope.launch { _tips.value = ArrayList(others) }
                    }
                } else {
                    // On disconnect only an alert is raised; any previously loaded price and tips
                    // stay as they are.
                    viewModelScope.launch {
                        val resources = getApplication<Application>().applicationContext.resources
                        _alertInfo.value = AlertInfo(
                            resources.getString(R.string.internet_failed_title),
                            resources.getString(R.string.internet_failed_description)
                        )
                    }
                }
            }
            IABListenerType.PRO_PURCHASE_SUCCESSFUL -> {
                viewModelScope.launch {
                    _isLoading.value = false
                    // The keystore is written before the in-memory and persisted flags are set to
                    // true.
                    keystoreManager.encryptPro(getApplication<Application>().applicationContext)
                    _hasPro.value = true
                    persistDataManager.hasPro = true
                    val resources = getApplication<Application>().applicationContext.resources
                    _alertInfo.value = AlertInfo(
                        resources.getString(R.string.purchase_successful_title),
                        resources.getString(R.string.purchase_successful_description)
                    )
                }
            }
            // A tip purchase shows the same success alert as pro but leaves hasPro unchanged.
            IABListenerType.TIP_PURCHASE_SUCCESSFUL -> {
                viewModelScope.launch {
                    _isLoading.value = false
                    val resources = getApplication<Application>().applicationContext.resources
                    _alertInfo.value = AlertInfo(
                        resources.getString(R.string.purchase_successful_title),
                        resources.getString(R.string.purchase_successful_description)
                    )
                }
            }
            IABListenerType.PURCHASE_ERROR_OTHER -> {
                viewModelScope.launch {
                    _isLoading.value = false
                    val resources = getApplication<Application>().applicationContext.resources
                    _alertInfo.value = AlertInfo(
                        resources.getString(R.string.error_occured),
                        resources.getString(R.string.purchase_failed_description)
                    )
                }
            }
            // A user cancellation only stops the loading indicator and raises no alert.
            IABListenerType.PURCHASE_USER_CANCELLED -> {
                viewModelScope.launch {
                    _isLoading.value = false
                }
            }
            IABListenerType.RESTORE_ERROR -> {
                viewModelScope.launch {
                    _isLoading.value = false
                    val resources = getApplication<Application>().applicationContext.resources
                    _alertInfo.value = AlertInfo(
                        resources.getString(R.string.error_occured),
                        resources.getString(R.string.restore_failed_description)
                    )
                }
            }
            // Mirrors the pro purchase branch, but with the restore strings in the alert.
            IABListenerType.PRO_RESTORE_SUCCESSFUL -> {
                viewModelScope.launch {
                    _isLoading.value = false
                    keystoreManager.encryptPro(getApplication<Application>().applicationContext)
                    _hasPro.value = true
                    persistDataManager.hasPro = true
                    val resources = getApplication<Application>().applicationContext.resources
                    _alertInfo.value = AlertInfo(
                        resources.getString(R.string.restore_successful_title),
                        resources.getString(R.string.restore_successful_description)
                    )
                }
            }
        }
    }

    /**
     * With a null activity an alert is shown and no purchase starts; otherwise the result arrives
     * later through onStateChanged.
     */
    fun buyProduct(activity: Activity?, productId: String) {
        viewModelScope.launch { _isLoading.value = true }
        if (activity == null) {
            viewModelScope.launch {
                val resources = getApplication<Application>().applicationContext.resources
                _alertInfo.value = AlertInfo(
                    resources.getString(R.string.error_occured),
                    "Couldn't find current Activity"
                )
            }
            return
        }
        billingManager.purchaseProduct(activity, productId)
    }

    /**
     * Loading stays true until a PRO_RESTORE_SUCCESSFUL or RESTORE_ERROR event arrives.
     */
    fun restore() {
        viewModelScope.launch { _isLoading.value = true }
        billingManager.restorePro()
    }

    /**
     * Setting null tells observers that no alert is pending.
     */
    fun hideAlert() {
        viewModelScope.launch { _alertInfo.value = null }
    }

    /**
     * Nothing in this class calls this from onCleared, so the owner must call it to disconnect
     * billing.
     */
    fun onDispose() {
        billingManager.disconnect()
    }
}
