/*
 * Robolectric tests of the Pro screen and of BillingManager. The UI tests reach the Pro screen
 * through Settings. They either wait for its reaction to an unreachable store or drive
 * ProViewModel directly, then restart MainActivity to see a stored purchase read back. The billing
 * test takes the manager's private listeners by reflection, feeds them results and checks the
 * acknowledge, consume and event calls that follow.
 */
package com.selmetra.android

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelStore
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.selmetra.android.data.IABListenerType
import com.selmetra.android.helpers.BillingManager
import com.selmetra.android.helpers.KeystoreManager
import com.selmetra.android.helpers.PersistDataManager
import com.selmetra.android.ui.MainActivity
import com.selmetra.android.ui.ProViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProTest {
    private val host = Host()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * host's setup runs before the compose rule launches MainActivity, and its teardown runs after
     * the activity closes; reversing the chain would launch the activity first.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun str(id: Int) = host.app.getString(id)

    private fun openPro() {
        compose.onNodeWithText(str(R.string.settings)).performClick()
        compose.settle()
        compose.onNodeWithText(str(R.string.proversion_tips)).performClick()
        compose.settle()
    }

    /** The ProViewModel of the Pro screen's back stack entry (NavHost keeps the entries' stores in the activity's). */
    private fun proViewModel(): ProViewModel {
        fun ViewModelStore.models() = keys().map { get(it) }
        // The activity's store holds the navigation model that keeps one store per back stack
        // entry; first throws if no such model exists.
        val nav = compose.activity.viewModelStore.models().first { it!!.javaClass.simpleName == "NavControllerViewModel" }!!
        val stores = nav.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(nav) as Map<*, *>
        // single throws unless exactly one ProViewModel exists, so the Pro screen must be open
        // exactly once, as openPro leaves it.
        return stores.values.flatMap { (it as ViewModelStore).models() }.filterIsInstance<ProViewModel>().single()
    }

    @Test
    fun noStoreShowsInternetFailedAndNoPrice() {
        openPro()
        compose.waitFor(str(R.string.internet_failed_title))
        val texts = compose.screenTexts()
        // The text right after the purchase label must be the feature button's title, so no price
        // sits between them. If the label were missing, indexOf would return -1 and the first text
        // on screen would be compared instead.
        assertEquals(str(R.string.button_feature_title), texts[texts.indexOf(str(R.string.purchase_pro)) + 1])
        assertFalse(PersistDataManager.getInstance().hasPro)
    }

    @Test
    fun restoreWithNoStoreEndsInRestoreFailed() {
        openPro()
        compose.waitFor(str(R.string.internet_failed_title))
        compose.onNodeWithText(str(R.string.ok)).performClick()
        compose.onNodeWithText(str(R.string.restore)).performClick()
        compose.waitFor(str(R.string.restore_failed_description))
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(0)
    }

    @Test
    fun purchasedProIsStoredShownAndReadBackAtTheNextStart() {
        openPro()
        assertFalse(KeystoreManager().decryptPro(host.app))
        val viewModel = proViewModel()
        // onStateChanged is private, so it is invoked by reflection with PRO_PURCHASE_SUCCESSFUL
        // and a null payload.
        ProViewModel::class.java.getDeclaredMethod("onStateChanged", IABListenerType::class.java, Any::class.java)
            .apply { isAccessible = true }.invoke(viewModel, IABListenerType.PRO_PURCHASE_SUCCESSFUL, null)
        compose.waitFor(str(R.string.pro_purchased))
        assertTrue(viewModel.hasPro.value)
        assertTrue(KeystoreManager().decryptPro(host.app))
        // A new start with the in-memory flag cleared reads the stored marker back.
        PersistDataManager.getInstance().hasPro = false
        // setup takes a new MainActivity through create, start and resume; that start must restore
        // the flag from the stored marker.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(PersistDataManager.getInstance().hasPro)
    }

    @Test
    fun billingManagerRules() {
        val pro = "com.selmetra.android.pro"
        val events = mutableListOf<IABListenerType>()
        val handled = mutableListOf<String>()
        val billing = BillingManager(host.app)
        billing.connect { type, _ -> events += type }
        fun field(name: String) = BillingManager::class.java.getDeclaredField(name).apply { isAccessible = true }
        // The original listeners are kept for the direct calls below before their fields are
        // replaced.
        val acknowledged = field("acknowledgePurchaseResponseListener").get(billing) as AcknowledgePurchaseResponseListener
        val consumed = field("consumeResponseListener").get(billing) as ConsumeResponseListener
        // The replacements record each acknowledge, and each consume with its token, in call
        // order.
        field("acknowledgePurchaseResponseListener").set(billing, AcknowledgePurchaseResponseListener { handled += "acknowledged" })
        field("consumeResponseListener").set(billing, ConsumeResponseListener { _, token -> handled += "consumed $token" })
        fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
        // A purchase whose token is the product id plus -token, with purchaseState 1 unless given,
        // not acknowledged and with an empty signature.
        fun purchase(id: String, state: Int = 1) =
            Purchase("""{"productId":"$id","purchaseToken":"$id-token","purchaseState":$state,"acknowledged":false}""", "")

        val updated = field("purchasesUpdatedListener").get(billing) as PurchasesUpdatedListener
        // An OK update holding Pro and the tear2 tip must acknowledge Pro first, then consume
        // tear2 by its token.
        updated.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase(pro), purchase("com.selmetra.android.tear2")))
        assertEquals(listOf("acknowledged", "consumed com.selmetra.android.tear2-token"), handled)

        // Only the events of the five calls below are counted.
        events.clear()
        acknowledged.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
        consumed.onConsumeResponse(result(BillingResponseCode.OK), "t")
        updated.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        (field("purchaseResponseListener").get(billing) as PurchasesResponseListener)
            .onQueryPurchasesResponse(result(BillingResponseCode.OK), listOf(purchase("com.selmetra.android.tear1"), purchase(pro, 4)))
        billing.purchaseProduct(compose.activity, pro)
        // The events must equal exactly these five types in this order; any extra, missing or
        // repeated event from the calls above fails the test.
        assertEquals(
            listOf(
                IABListenerType.PRO_PURCHASE_SUCCESSFUL, IABListenerType.TIP_PURCHASE_SUCCESSFUL,
                IABListenerType.PRO_RESTORE_SUCCESSFUL, IABListenerType.RESTORE_ERROR, IABListenerType.PURCHASE_ERROR_OTHER,
            ),
            events,
        )
    }
}
