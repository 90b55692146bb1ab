/*
 * Ties Google Play Billing for one in-app product, "ad_free", to the ad and consent state kept in
 * AppPref and AdsConsent, and adds shared screen helpers for subclasses. Purchase results come in
 * three ways: queryInAppPurchases after initBillingClient connects, onPurchasesUpdated after
 * launchPurchaseFlow, and queryPurchases after the connectivity receiver connects. handlePurchases
 * or the inline loop in queryPurchases then sets REMOVE_ADS_KEY, clears canShowAds and calls the
 * subclass's CompletionCallback. onStart and onStop register the receiver, keep a companion list
 * of started activity class names that decides BaseApplication.isInForeground after a one-second
 * delay, and start and stop AdManager. AdManager's open and close events set needsRefresh, so the
 * next onResume updates the AdSession.
 */
package app.billing

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import app.adapters.DropDownAdapter
import app.ads.AdManager
import app.ads.AdSession
import app.dialog.AdsConsent
import app.dialog.AppUtils
import app.dialog.FileUtils
import app.interfaces.CompletionCallback
import app.interfaces.DropDownSelectedValueListener
import listeners.DropItemListener
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.common.module.model.AdDataResponse
import com.common.module.storage.AppPref
import com.common.module.utils.SCREEN_HEIGHT
import com.common.module.utils.SCREEN_WIDTH
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.GsonBuilder
import com.jalsavan.screenrecording.application.BaseApplication
import com.jalsavan.screenrecording.datalayers.models.DropDownModel
import com.jalsavan.screenrecording.datalayers.models.VideoModel
import com.jalsavan.screenrecording.datalayers.retrofit.ApiInterface
import com.jalsavan.screenrecording.datalayers.retrofit.RetrofitProvider
import com.jalsavan.screenrecording.datalayers.serverad.OnAdLoaded
import com.module.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is both purchase listener and purchases-response listener, so it passes itself to
 * every BillingClient it builds and to queryPurchasesAsync.
 */
abstract class BillingBaseActivity : AppCompatActivity(),
    PurchasesUpdatedListener, PurchasesResponseListener {
    /**
     * Built by initBillingClient, queryProductDetails or the connectivity receiver, whichever runs
     * first. queryInAppPurchases, handlePurchases and launchPurchaseFlow use it without an
     * isInitialized check, so one of those builders must have run first.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Stays null until initAdManager runs from onStart. onStop stops it only when it is set.
     */
    private var adManager: AdManager? = null

    /**
     * Passed unchanged to requestAppPermissions. Only this class can assign it.
     */
    var permissions = arrayOf<String>()
        private set
    /**
     * Identifies this activity's permission request when the result comes back in
     * onRequestPermissionsResult.
     */
    val permissionRequestCode = 1210


    /**
     * Called each time a completion is signalled, so a subclass can return a different callback
     * over time. If it returns null, the completion is dropped without notice.
     */
    protected abstract fun getCompletionCallback(): CompletionCallback?
    protected abstract fun getLayoutId(): Int?


    fun initBillingClient() {
        // enablePendingPurchases lets the library return PENDING purchases, which handlePurchases
        // records in IS_PURCHASE_PENDING.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this@BillingBaseActivity)
            .enablePendingPurchases()
            .build()

        val billingClientStateListener: BillingClientStateListener =
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        queryInAppPurchases()
                    }
                }

                // Disconnection is ignored and nothing reconnects here. queryProductDetails and
                // the connectivity receiver check isReady and reconnect on their own.
                override fun onBillingServiceDisconnected() {
                }
            }

        billingClient.startConnection(billingClientStateListener)
    }

    /**
     * One listener is reused for every acknowledgement request from handlePurchases and sends each
     * result to onAcknowledged.
     */
    private val mOnAcknowledgePurchaseResponseListener =
        AcknowledgePurchaseResponseListener { result: BillingResult ->
            onAcknowledged(
                result
            )
        }

    /**
     * Only an OK result changes state. On any other code the preferences stay as they were and the
     * purchase stays unacknowledged, so the next query that returns it comes back through this
     * path.
     */
    private fun onAcknowledged(result: BillingResult) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            AppPref.instance.setValue("EEA_USER", false)
            AdsConsent.canShowAds = false
            AppPref.instance.setValue("REMOVE_ADS_KEY", true)
            AppPref.instance.setValue("IS_PURCHASE_PENDING", false)
            // Runs after REMOVE_ADS_KEY is written because removeAdsInPushNotification reads that
            // key back before it acts.
            removeAdsInPushNotification()
            // Invoked directly here, while the already-acknowledged branch of handlePurchases goes
            // through notifyListenerComplete and so runs on the UI thread.
            getCompletionCallback()?.onComplete()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getLayoutId is called twice, so a subclass should return the same value each time. When
        // it is null, no content view is set.
        if (getLayoutId() == null) {
            return
        }
        getLayoutId()?.let { setContentView(it) }
    }


    /**
     * Only purchases whose products contain "ad_free" change state. Each such PURCHASED entry can
     * fire a completion, so two matching entries give two callbacks. An empty list changes no
     * preference and fires no callback.
     */
    fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (purchase.getProducts()
                    .contains("ad_free") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
            ) {
                // For an unacknowledged purchase the state change waits for the asynchronous
                // acknowledgement to reach onAcknowledged.
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build()
                    billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        mOnAcknowledgePurchaseResponseListener
                    )
                } else {
                    // For an already acknowledged purchase this matches onAcknowledged, except
                    // that IS_PURCHASE_PENDING is left untouched.
                    AppPref.instance.setValue("EEA_USER", false)
                    AdsConsent.canShowAds = false
                    AppPref.instance.setValue("REMOVE_ADS_KEY", true)
                    removeAdsInPushNotification()
                    notifyListenerComplete()
                }
            } else if (purchase.getProducts()
                    .contains("ad_free") && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE
            ) {
                // UNSPECIFIED_STATE clears both the removal flag and the pending flag.
                AppPref.instance.setValue("REMOVE_ADS_KEY", false)
                AppPref.instance.setValue("IS_PURCHASE_PENDING", false)
            } else if (purchase.getProducts()
                    .contains("ad_free") && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING
            ) {
                // PENDING only sets the pending flag. Ads stay on until a later query sees
                // PURCHASED.
                AppPref.instance.setValue("IS_PURCHASE_PENDING", true)
            }
        }
    }

    /**
     * Runs the callback on the UI thread whatever thread calls this method. Subclasses can
     * override it to change the completion hook.
     */
    open fun notifyListenerComplete() {
        runOnUiThread { getCompletionCallback()?.onComplete() }
    }

    /**
     * Reads REMOVE_ADS_KEY again and deletes the Firebase Messaging registration token only when
     * ads are removed.
     */
    private fun removeAdsInPushNotification() {
        val isRemoveAd =
            AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (isRemoveAd) {
            FirebaseMessaging.getInstance().deleteToken()
        }
    }


    /**
     * Needs billingClient to be built. Results arrive in onQueryPurchasesResponse because this
     * activity is passed as the listener.
     */
    open fun queryInAppPurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), this
        )
    }

    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchases: List<Purchase>
    ) {
        // The response code is not checked; the returned list is handled whatever the result.
        handlePurchases(purchases)
    }

    /**
     * Builds a client if none exists. If the client is not ready, it connects and, after an OK
     * setup, calls itself again, and that second call takes the query branch. A failed setup ends
     * the chain with no callback.
     */
    fun queryProductDetails() {
        if (!::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        }
        if (billingClient.isReady) {
            val params = QueryProductDetailsParams.newBuilder()
            val prodList: MutableList<QueryProductDetailsParams.Product> = ArrayList()
            prodList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("ad_free")
                    .setProductType(BillingClient.ProductType.INAPP).build()
            )
            params.setProductList(prodList)
            // The response goes to onProductDetailsResponse, which starts the purchase flow.
            billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetailsList ->
                onProductDetailsResponse(
                    billingResult,
                    productDetailsList
                )
            }
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        queryProductDetails()
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }


    /**
     * Non-OK responses are ignored and send no completion. For OK responses, a purchase flow is
     * launched for each returned entry whose id is "ad_free".
     */
    private fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            for (productDetails in productDetailsList) {
                if ("ad_free" == productDetails.productId) launchPurchaseFlow(
                    productDetails
                )
            }
        }
    }

    /**
     * Wraps the product details in a single ProductDetailsParams with no offer token. The result
     * comes back through onPurchasesUpdated because the client's listener is this activity.
     */
    private fun launchPurchaseFlow(productDetails: ProductDetails) {
        val productDetailsParams: List<BillingFlowParams.ProductDetailsParams> = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(
                productDetails
            ).build()
        )
        val billingFlowParams =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build()
        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * OK with a non-null list goes to handlePurchases, and OK with a null list does nothing.
     * ITEM_ALREADY_OWNED queries the owned purchases again so ownership is applied. Every other
     * code, including a user cancel, only signals completion.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (list != null) {
                    handlePurchases(list)
                }
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                queryInAppPurchases()
            }

            else -> {
                notifyListenerComplete()
            }
        }
    }


    /**
     * isShow defaults to false. For example, showToast("Saved") shows nothing, while
     * showToast("Saved", true) shows a long toast centred on the screen.
     */
    fun showToast(
        message: String,
        isShow: Boolean = false,
        duration: Int = Toast.LENGTH_LONG,
        gravity: Int = Gravity.CENTER
    ) {
        if (isShow) {
            val toast = Toast.makeText(
                this, message,
                duration
            )
            toast.setGravity(gravity, 0, 0)
            toast.show()
        }
    }


    open fun getStatusBarHeight(context: Context): Int {
        // getIdentifier returns 0 when the framework has no such dimension, and that makes this
        // method return 0.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return context.resources.getDimensionPixelSize(resourceId)
        }
        return 0
    }

    /**
     * Sets or clears the given bits and reassigns the attributes so the window applies them.
     * Example: flags 0b1010 with bits 0b0010 and on=false becomes 0b1010 and 0b1101, which is
     * 0b1000.
     */
    open fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    open fun hideSystemUi() {
        val decorView = window.decorView
        // These layout flags let content draw behind the status bar without hiding it, and they
        // keep insets stable.
        val uiOptions =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        decorView.systemUiVisibility = uiOptions

        // Clear the translucent status flag and make the status bar transparent
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)

        window.statusBarColor = Color.TRANSPARENT
    }


    fun requestAppPermissions() {
        // Requests whatever the permissions array currently holds, under permissionRequestCode.
        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode)
    }

    /**
     * Acts only when ads are not removed and AdsConsent.canShowAds is false. It builds a client if
     * needed and, when the client is not ready, connects and then runs queryPurchases. If the
     * client is already ready, the broadcast causes nothing. CONNECTIVITY_ACTION is a sticky
     * broadcast, so registering in onStart can deliver it at once.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isRemoveAd =
                AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            if (!isRemoveAd && !AdsConsent.canShowAds) {
                if (!::billingClient.isInitialized) {
                    billingClient = BillingClient.newBuilder(this@BillingBaseActivity)
                        .setListener(this@BillingBaseActivity)
                        .enablePendingPurchases()
                        .build()
                }
                if (!billingClient.isReady) {
                    val billingClientStateListener: BillingClientStateListener =
                        object : BillingClientStateListener {
                            override fun onBillingSetupFinished(result: BillingResult) {
                                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                    queryPurchases()
                                }
                            }

                            override fun onBillingServiceDisconnected() {
                            }
                        }
                    billingClient.startConnection(billingClientStateListener)
                }
            }
        }
    }

    /**
     * The first purchased "ad_free" entry marks ads removed, signals completion and returns before
     * consent is shown; the purchase is not acknowledged here. When no such entry is found,
     * including on an empty list, the consent flow runs. When the client is not ready, this only
     * signals completion.
     */
    private fun queryPurchases() {
        if (billingClient.isReady) {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build(),
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        billingResult: BillingResult,
                        purchases: List<Purchase>
                    ) {
                        for (purchase in purchases) {
                            if (purchase.getProducts().contains("ad_free") &&
                                purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            ) {
                                AdsConsent.canShowAds = false
                                AppPref.instance.setValue("REMOVE_ADS_KEY", true)
                                removeAdsInPushNotification()
                                notifyListenerComplete()
                                return
                            }
                        }
                        showPolicyConsentIfApplicable()
                    }
                })
        } else {
            notifyListenerComplete()
        }
    }

    override fun onResume() {
        super.onResume()
        if (needsRefresh) {
            needsRefresh = false
            // needsRefresh lives in the companion, so an AdManager event in any activity is
            // consumed by whichever activity resumes next. Example: REMOVE_ADS_KEY false and
            // canShowAds true give canShowAdsMediation = true.
            val adSession = AdSession.get(
                BaseApplication.instance
            )
            if (adSession != null) {
                val isFromPlayStore = AppPref.instance.sharedPreferences.getBoolean(
                    "IS_FROM_PLAY_STORE", false
                )
                val isRemoveAd =
                    AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
                val canShowAdsMediation = !isRemoveAd && AdsConsent.canShowAds
                adSession.update(isFromPlayStore, true, canShowAdsMediation)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Receiver and activity registration happen on every start and are undone in onStop.
        registerReceiver()
        registerActivity()
        if (AppUtils.isNetworkAvailable(this)) {
            val isFromPlayStore = AppPref.instance.sharedPreferences.getBoolean(
                "IS_FROM_PLAY_STORE",
                false
            )
            // The ad manager starts only when the network is available, the IS_FROM_PLAY_STORE
            // flag is set and consent allows ads.
            if (isFromPlayStore && AdsConsent.canShowAds) {
                initAdManager()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with registerReceiver in onStart. Exceptions from stopping the ad manager are only
        // printed.
        unregisterReceiver(connectivityReceiver)
        unregisterActivity()

        try {
            if (adManager != null) adManager!!.stop()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        // Both actions go to the same receiver, so a change in connectivity or in Wi-Fi state
        // triggers the same purchase check.
        registerReceiver(connectivityReceiver, intentFilter)
    }


    private fun initAdManager() {
        // A new AdManager is created on each onStart, and onStop stops the previous one. Both
        // opening and closing an ad set needsRefresh.
        adManager = AdManager(this)
        adManager!!.setListener(object : AdManager.Listener {
            override fun onAdsOpened() {
                setNeedsRefresh(true)
            }

            override fun onAdsClosed() {
                setNeedsRefresh(true)
            }
        })
        adManager!!.start()
    }

    /**
     * Runs only when IS_FROM_PLAY_STORE is set. After the consent info update, the form shows if
     * required. On dismissal, EEA_USER is set true for any status other than NOT_REQUIRED, and
     * canShowAds comes from canRequestAds. Every branch, including a failed update, ends by
     * signalling completion. When the update fails, canShowAds is left unchanged.
     */
    private fun showPolicyConsentIfApplicable() {
        val isFromPlayStore = AppPref.instance.sharedPreferences.getBoolean(
            "IS_FROM_PLAY_STORE", false
        )
        if (isFromPlayStore) {
            // Set tag for under age of consent. Here false means users are not under age of consent.
            val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
            val consentInformation =
                UserMessagingPlatform.getConsentInformation(this)
            consentInformation.requestConsentInfoUpdate(
                this,
                params,
                {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this
                    ) { formError ->
                        AppPref.instance.setValue(
                            "EEA_USER",
                            consentInformation.consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED
                        )
                        AdsConsent.canShowAds = consentInformation.canRequestAds()
                        notifyListenerComplete()
                    }
                }) { formError -> notifyListenerComplete() }
        } else {
            notifyListenerComplete()
        }
    }

    /**
     * Loads and shows the form whether or not it is required. After dismissal only canShowAds is
     * recomputed; EEA_USER is not written. A load failure only signals completion.
     */
    open fun loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(
            this,
            { consentForm ->
                consentForm.show(this) {
                    AdsConsent.canShowAds =
                        UserMessagingPlatform.getConsentInformation(this).canRequestAds()
                    notifyListenerComplete()
                }
            },
            { notifyListenerComplete() }
        )
    }

    private fun registerActivity() {
        // The list can hold the same class name twice when two instances are started, and remove
        // drops only one occurrence.
        activeClasses.add(this::class.java.name)
        handler.removeCallbacks(appVisibilityRunnable)
        // Each lifecycle change cancels this instance's pending check and schedules a new one
        // after 1000 ms, so the foreground flag is decided after the activity switch settles.
        handler.postDelayed(appVisibilityRunnable, 1000)
    }

    private fun unregisterActivity() {
        activeClasses.remove(this::class.java.name)
        handler.removeCallbacks(appVisibilityRunnable)
        handler.postDelayed(appVisibilityRunnable, 1000)
    }


    /**
     * Each activity instance has its own runnable, so removeCallbacks cancels only the check that
     * this instance posted on the shared handler.
     */
    private val appVisibilityRunnable = Runnable { updateAppForeground() }

    private fun updateAppForeground() {
        // An empty list means no activity is started, so the app is marked as in the background.
        // Otherwise the foreground flag is set if it is not already.
        if (activeClasses.size == 0) {
            BaseApplication.isInForeground = false
        } else if (!BaseApplication.isInForeground) {
            BaseApplication.isInForeground = true
        }
    }

    fun navigateToDifferentScreen(
        nextScreenIntent: Intent,
        view: View? = null,
        sharedElementName: String = "",
        overridePendingTransition: Boolean = true,
        isFinish: Boolean = false,
        isShowFullAd: Boolean = false,
        animIn: Int = R.anim.enter_from_right,
        animOut: Int = com.jalsavan.screenrecording.R.anim.exit_to_left
    ) {
        try {
            // With a view, a shared-element transition is used and overridePendingTransition,
            // animIn, animOut and isShowFullAd are ignored. Without one, the custom animation and
            // the full ad apply. Any exception thrown while starting is printed, and the caller is
            // not told.
            if (view != null) {
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, sharedElementName)
                startActivity(nextScreenIntent, options.toBundle())
                if (isFinish) finish()
            } else {
                startActivity(nextScreenIntent)
                if (overridePendingTransition) overridePendingTransition(animIn, animOut)
                if (isShowFullAd) AdsConsent.showFull(this)
                if (isFinish) finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun showDropDownPopup(
        anchorView: View?,
        position: Int,
        videoModel: VideoModel,
        list: List<DropDownModel>,
        dropDownSelectedValueListener: DropDownSelectedValueListener
    ): PopupWindow {
        val popupWindow = PopupWindow(this)
        popupWindow.setBackgroundDrawable(
            ContextCompat.getDrawable(this, com.jalsavan.screenrecording.R.drawable.drawable_popup_bg)
        )
        popupWindow.elevation = 10f
        // The popup is half the screen wide. The anchor's window Y decides whether
        // heightToBeOccupied fits below it.
        popupWindow.width = SCREEN_WIDTH / 2

        val location = IntArray(2)
        location[0] = 0
        location[1] = 0
        // When anchorView is null, location stays {0, 0}, so the whole SCREEN_HEIGHT counts as
        // space below.
        anchorView?.getLocationInWindow(location)
        val anchorViewY = location[1]
        val heightToBeOccupied = 1100
        val remainingSpaceBelow = SCREEN_HEIGHT - anchorViewY

        // Create ListView
        val listView = ListView(this)
        listView.dividerHeight = 0
        val adapter = DropDownAdapter(this, list, object : DropItemListener {
            override fun onDropItemClick(which: Int) {
                // Passes the tapped index together with the caller's position and model, then
                // closes the popup.
                dropDownSelectedValueListener.onValueSelected(which, position, videoModel)
                popupWindow.dismiss()
            }
        })
        listView.adapter = adapter

        popupWindow.setFocusable(true)

        popupWindow.contentView = listView

        // Example: SCREEN_HEIGHT 2000 with the anchor at Y 1500 leaves 500 below. Because 1100 is
        // not less than 500, the popup is shifted up by 1100 - 500 = 600 px.
        if (heightToBeOccupied < remainingSpaceBelow) {
            popupWindow.showAsDropDown(
                anchorView,
                0,
                0,
                0
            )
        } else {
            popupWindow.showAsDropDown(
                anchorView,
                0,
                -(heightToBeOccupied - remainingSpaceBelow),
                0
            )
        }

        return popupWindow
    }


    open fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every entry the system returns. The match compares fully
        // qualified class names.
        return manager.getRunningServices(Int.MAX_VALUE).any { service ->
            serviceClass.name == service.service.className
        }
    }

    /**
     * When offline, no request is made and no callback fires. A failure, a null body, null data,
     * an error flag or a null ad list all report false. A full response is saved and reports true.
     */
    fun fetchServerAds(adLoadedDelegate: OnAdLoaded?) {
        if (AppUtils.isNetworkAvailable(this@BillingBaseActivity)) {
            var apiInterface = RetrofitProvider.createAdService(ApiInterface::class.java)
            val call = apiInterface.getServerAdsUsingAppKey("YOUR_APP_KEY")
            call.enqueue(object : Callback<AdDataResponse?> {

                override fun onFailure(call: Call<AdDataResponse?>, t: Throwable) {
                    adLoadedDelegate?.adLoad(false)
                }

                override fun onResponse(
                    call: Call<AdDataResponse?>,
                    response: Response<AdDataResponse?>
                ) {
                    var adData = response.body();
                    if (adData != null) {
                        try {
                            if (adData.data != null) {
                                if (!adData.isError) {
                                    // Reads only the first data entry. An empty list throws here,
                                    // and the catch below prints the exception without calling
                                    // adLoad.
                                    val adsList = adData.data!![0].adsOfThisCategory
                                    if (adData.changeStatus != null) {
                                        // isStatusChanged records whether changeStatus is present,
                                        // and it is written before the ad list is checked.
                                        AppPref.instance.setValue("isStatusChanged", true)
                                    } else {
                                        AppPref.instance.setValue("isStatusChanged", false)
                                    }
                                    if (adsList != null) {
                                        // The old file is deleted before writing, so it holds only
                                        // the latest full response serialized by Gson.
                                        FileUtils.deleteAdDataFile(baseContext)
                                        val gson = GsonBuilder()
                                            .create()
                                        val adDataJson =
                                            gson.toJson(adData)
                                        FileUtils.writeAdData(baseContext, adDataJson)
                                        adLoadedDelegate?.adLoad(true)
                                    } else {
                                        adLoadedDelegate?.adLoad(false)
                                    }
                                } else {
                                    adLoadedDelegate?.adLoad(false)
                                }
                            } else {
                                adLoadedDelegate?.adLoad(false)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        adLoadedDelegate?.adLoad(false)
                    }
                }


            })
        }
    }


    /**
     * Companion state is shared by every subclass and instance of this activity.
     */
    companion object {
        /**
         * Set by AdManager events and cleared by the first onResume that reads it.
         */
        private var needsRefresh = false

        // Set when the app goes to the background; screens opened by the app itself clear it.
        var isFromBackground = false

        fun setNeedsRefresh(needsRefresh: Boolean) {
            Companion.needsRefresh = needsRefresh
        }

        /**
         * Handler on the main looper, so the delayed visibility checks run on the UI thread, where
         * the lifecycle methods also change activeClasses.
         */
        private var handler = Handler(Looper.getMainLooper())

        // Class names of the started activities, shared by all screens
        private var activeClasses = ArrayList<String>()
    }

}
