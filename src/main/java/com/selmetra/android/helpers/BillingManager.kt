/*
 * Wraps the Play Billing client to sell one non-consumable pro product and six consumable tip
 * products, reporting each outcome through a single callback that connect stores. Call connect
 * first so the callback is set and the client is connected. getProducts then queries product
 * details and caches them in a companion list, which purchaseProduct searches by id. Purchase
 * results arrive on purchasesUpdatedListener, which acknowledges the pro product and consumes
 * every other product; the acknowledge and consume listeners turn the result into an
 * IABListenerType event. restorePro queries owned in-app purchases and reports whether a completed
 * pro purchase is among them.
 */
package com.selmetra.android.helpers

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.selmetra.android.data.IABListenerType
import com.selmetra.android.data.IABProduct
import org.json.JSONObject

class BillingManager(context : Context) {
    /**
     * Set by connect and read by every listener; until connect runs, the safe-call invokes do
     * nothing, so those events are dropped.
     */
    private var onStateChanged: ((state: IABListenerType, data: Any?) -> Unit)? = null

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // The product id is read from the purchase's raw JSON. Only the pro id is
                    // acknowledged; any other id is treated as a tip and consumed so it can be
                    // bought again. A null purchases list reports nothing.
                    purchases?.forEach { purchase ->
                        val productId = JSONObject(purchase.originalJson).getString("productId")
                        if(productId == "com.selmetra.android.pro")
                            handleNonConsumablePurchase(purchase)
                        else
                            handleConsumablePurchase(purchase)
                    }
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    onStateChanged?.invoke(IABListenerType.PURCHASE_USER_CANCELLED, null)
                }
                // Reported as a pro restore regardless of which product was already owned.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    onStateChanged?.invoke(IABListenerType.PRO_RESTORE_SUCCESSFUL, null)
                }
                else -> {
                    onStateChanged?.invoke(IABListenerType.PURCHASE_ERROR_OTHER, null)
                }
            }
        }

    private var billingClient : BillingClient

    /**
     * Result of consuming a tip purchase; OK becomes a tip success event, anything else a generic
     * purchase error, both without data.
     */
    private val consumeResponseListener = ConsumeResponseListener { billingResult, _ ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            onStateChanged?.invoke(IABListenerType.TIP_PURCHASE_SUCCESSFUL, null)
        } else {
            onStateChanged?.invoke(IABListenerType.PURCHASE_ERROR_OTHER, null)
        }
    }

    /**
     * Result of acknowledging the pro purchase; only an OK acknowledgement reports the pro
     * purchase as successful.
     */
    private val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            onStateChanged?.invoke(IABListenerType.PRO_PURCHASE_SUCCESSFUL, null)
        } else {
            onStateChanged?.invoke(IABListenerType.PURCHASE_ERROR_OTHER, null)
        }
    }

    /**
     * Scans owned purchases for the pro id in PURCHASED state; the first match reports a restore
     * and returns from the lambda, skipping the error below. A failed query, an empty list, or a
     * list with only pending or tip purchases all fall through to RESTORE_ERROR.
     */
    private val purchaseResponseListener = PurchasesResponseListener { billingResult, purchaseList ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchaseList.forEach { purchase ->
                val productId = JSONObject(purchase.originalJson).getString("productId")
                if(productId == "com.selmetra.android.pro") {
                    if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        onStateChanged?.invoke(IABListenerType.PRO_RESTORE_SUCCESSFUL, null)
                        return@PurchasesResponseListener
                    }
                }
            }
        }
        onStateChanged?.invoke(IABListenerType.RESTORE_ERROR, null)
    }

    companion object {
        /**
         * Kept in the companion, so details fetched by one instance are shared by every
         * BillingManager in the process; purchaseProduct can only buy ids present here.
         */
        private var savedProductsDetails = mutableListOf<ProductDetails>()
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so the listener
     * properties above already exist when setListener reads purchasesUpdatedListener. Pending
     * one-time purchases are enabled.
     */
    init {
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
    }

    /**
     * Consuming lets the same tip product be bought again; the result goes to
     * consumeResponseListener.
     */
    private fun handleConsumablePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient.consumeAsync(consumeParams, consumeResponseListener)
    }

    private fun handleNonConsumablePurchase(purchase: Purchase) {
        // Only a completed purchase that is not yet acknowledged is acknowledged; a pending or
        // already acknowledged pro purchase produces no event here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
        }
    }

    /**
     * Replaces any earlier callback. If the client is already connected it reports online at once;
     * otherwise the state listener reports true only for an OK setup result, and false for any
     * other result or a later disconnect.
     */
    fun connect(onStateChanged: ((state: IABListenerType, data: Any?) -> Unit)) {
        this.onStateChanged = onStateChanged

        if(billingClient.connectionState == BillingClient.ConnectionState.CONNECTED) {
            onStateChanged.invoke(IABListenerType.ONLINE_STATUS_CHANGED, true)
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        onStateChanged.invoke(IABListenerType.ONLINE_STATUS_CHANGED, true)
                    } else {
                        onStateChanged.invoke(IABListenerType.ONLINE_STATUS_CHANGED, false)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    onStateChanged.invoke(IABListenerType.ONLINE_STATUS_CHANGED, false)
                }

            })
        }
    }
    fun disconnect() {
        billingClient.endConnection()
    }

    fun getProducts(onInfoReceived: ((List<IABProduct>?) -> Unit)) {
        // Cached details are returned without a new query, mapped to IABProduct the same way as
        // below; this class only ever replaces the cache, it never clears it.
        if(savedProductsDetails.isNotEmpty()) {
            onInfoReceived.invoke(savedProductsDetails.map { product ->
                IABProduct(
                    product.productId,
                    product.oneTimePurchaseOfferDetails?.formattedPrice
                )
            })
            return
        }

        // One query covers seven products: the pro id plus tip ids with the suffixes 1 to 6, since
        // the loop runs for i = 1 through 6 and stops at 7.
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(mutableListOf<com.android.billingclient.api.QueryProductDetailsParams.Product>(
                    com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.selmetra.android.pro")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()).also { list ->
                    // tip products are numbered from 1 to 6
                    var i = 1
                    while(i < 7) {
                        list.add(
                            com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("com.selmetra.android.tear" + i)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build())
                        i++
                    }
                })
                .build()

        // The cache is filled only when the query succeeds with a non-empty list; otherwise the
        // caller receives null and the next call queries again. formattedPrice is null for a
        // product without a one-time offer.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                savedProductsDetails = productDetailsList
                val products = productDetailsList.map { product ->
                    IABProduct(
                        product.productId,
                        product.oneTimePurchaseOfferDetails?.formattedPrice
                    )
                }
                onInfoReceived.invoke(products)
            } else {
                onInfoReceived.invoke(null)
            }
        }
    }

    /**
     * Needs getProducts to have cached this id first; an unknown id reports a purchase error
     * without launching the flow.
     */
    fun purchaseProduct(activity: Activity, productId: String) {
        val productDetail = savedProductsDetails.firstOrNull { it.productId == productId }
        if(productDetail == null) {
            onStateChanged?.invoke(IABListenerType.PURCHASE_ERROR_OTHER, null)
            return
        }

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetail)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // A non-OK launch result is reported at once; after an OK launch, the purchase outcome
        // arrives later on purchasesUpdatedListener.
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            onStateChanged?.invoke(IABListenerType.PURCHASE_ERROR_OTHER, null)
        }
    }

    /**
     * Only in-app products are queried; the result is handled by purchaseResponseListener.
     */
    fun restorePro() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(), purchaseResponseListener)
    }
}
