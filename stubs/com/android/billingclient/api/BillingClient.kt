// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (Play services are
// not on this host). It answers as for an unpaid user: setup finishes OK, no purchases exist, the
// product "ad_free" can be queried, and the purchase flow ends with USER_CANCELED. Only a test's
// own call to makeTestPurchase makes a purchase exist. Callbacks come on the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.WeakHashMap

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener?) {

    private val purchases = purchasesOf(context)
    private val main = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * Builds even when no listener was set, where Play Billing's build throws; purchase
         * updates are then dropped.
         */
        fun build() = BillingClient(context, listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds on the next main-looper turn, and onBillingServiceDisconnected is
        // never called, unlike Play Billing, whose connection can fail or drop.
        main.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        main.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), snapshot()) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productList.filter { it.productId == "ad_free" }.map { ProductDetails(it.productId) }
        main.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /** A test-made purchase of the product is reported as bought; otherwise the user cancels. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val ids = params.productDetailsParamsList.map { it.productDetails.productId }
        val bought = snapshot().filter { p -> p.getProducts().any { it in ids } }
        // No purchase screen is shown and no user step is needed, unlike Play Billing, where the
        // user's choice in the store sheet decides the result.
        main.post {
            if (bought.isEmpty()) listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), bought)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val record = synchronized(purchases) { purchases.find { it.token == params.purchaseToken } }
        record?.acknowledged = true
        val code = if (record != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        main.post { listener.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    private fun snapshot(): List<Purchase> = synchronized(purchases) {
        purchases.map { Purchase(listOf(it.productId), it.state, it.acknowledged, it.token) }
    }

    private class Record(val productId: String, val state: Int, var acknowledged: Boolean, val token: String)

    companion object {
        // Purchases belong to the app's Play account: one list per application.
        private val accounts = WeakHashMap<Context, MutableList<Record>>()

        private fun purchasesOf(context: Context) =
            synchronized(accounts) { accounts.getOrPut(context.applicationContext) { mutableListOf() } }

        fun newBuilder(context: Context) = Builder(context)

        /**
         * Test-only: makes a purchase of [productId] exist for this app in [purchaseState]
         * (Purchase.PurchaseState), as if the user had bought it in the store.
         */
        fun makeTestPurchase(context: Context, productId: String, purchaseState: Int, isAcknowledged: Boolean = false) {
            val list = purchasesOf(context)
            synchronized(list) { list.add(Record(productId, purchaseState, isAcknowledged, "token-$productId-${list.size}")) }
        }
    }
}
