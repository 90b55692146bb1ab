/*
 * Drives the ad-free purchase on MainActivity. Each test seeds a purchase state for "ad_free" with
 * BillingClient.makeTestPurchase, calls startMain, and then reads REMOVE_ADS_KEY and
 * IS_PURCHASE_PENDING from AppPref and the visibility of layoutNormal and layoutAdFree. The
 * @Before hook makes each test a first start of a store install, and the @After hook wipes the
 * preferences so flags do not leak into later tests. A purchase seeded before startMain is found
 * by the start-up query; one seeded after it is met by the buy flow.
 */
package com.jalsavan.screenrecording.activities

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.dialog.FileUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdView
import com.jalsavan.screenrecording.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The ad-free purchase on the main screen, against the billing stand-in (unpaid unless a test buys). */
@RunWith(RobolectricTestRunner::class)
class AdFreePurchaseTest {
    /**
     * A getter, so every use reads the current AppPref instance.
     */
    private val prefs get() = AppPref.getInstance().sharedPreferences

    /** A first start of a store install: the buy button shows only then. */
    @Before
    fun freshStoreInstall() {
        // Starts from empty preferences, the same wipe the @After step does.
        clearPrefs()
        val app = RuntimeEnvironment.getApplication()
        // Setting the Play Store's package as installer is what makes the app see a store install.
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
    }

    /** AppPref outlives the test: the store install stays out of later tests. */
    @After
    fun clearPrefs() {
        // commit() writes at once, unlike apply(), so the next test cannot read stale flags.
        prefs.edit().clear().commit()
    }

    /**
     * The splash screen records where the app came from; the main screen runs billing and, on the
     * connectivity broadcast that the system keeps sticky for each new receiver, the consent step.
     */
    private fun startMain(): MainActivity {
        // Must be sent before MainActivity registers its receiver; a sticky broadcast is then
        // delivered on registration.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Only create() runs: the splash screen's onCreate records the app's origin, and the
        // splash is never resumed.
        Robolectric.buildActivity(SplashActivity::class.java).create()
        // Idling runs the billing and consent callbacks posted to the main thread before the test
        // asserts anything.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleMain() }
    }

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fails at once if the buy button is hidden, then taps through the buy dialog and idles so the
     * purchase result arrives.
     */
    private fun buy(main: MainActivity) {
        assertTrue(main.shows(R.id.ivInApp))
        main.findViewById<View>(R.id.ivInApp).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvBuy).performClick()
        idleMain()
    }

    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun unpaidStartKeepsNormalLayoutAndCancelledBuyChangesNothing() {
        val main = startMain()
        assertTrue(main.shows(R.id.layoutNormal))
        // No purchase is seeded, so the buy flow ends without one.
        buy(main)
        assertTrue(main.shows(R.id.layoutNormal))
        assertFalse(main.shows(R.id.layoutAdFree))
        assertFalse(prefs.getBoolean(AppPref.REMOVE_ADS_KEY, false))
    }

    @Test
    fun boughtAdFreeIsAcknowledgedAndSwitchesToAdFreeLayout() {
        val main = startMain()
        // Preset to true so that the assertion below shows the flag was actively cleared, not
        // merely never set.
        prefs.edit().putBoolean(AppPref.IS_PURCHASE_PENDING, true).commit()
        // Seeded after start, so the buy flow meets a purchased "ad_free".
        BillingClient.makeTestPurchase(main, "ad_free", Purchase.PurchaseState.PURCHASED)
        buy(main)
        assertTrue(prefs.getBoolean(AppPref.REMOVE_ADS_KEY, false))
        // only the acknowledgement path clears the pending flag
        assertFalse(prefs.getBoolean(AppPref.IS_PURCHASE_PENDING, true))
        assertTrue(main.shows(R.id.layoutAdFree))
        assertFalse(main.shows(R.id.layoutNormal))
    }

    @Test
    fun pendingPurchaseFoundAtStartShowsPendingDialogNextTime() {
        // Seeded on the application before the main screen exists, so the start-up purchase query
        // finds it pending.
        BillingClient.makeTestPurchase(RuntimeEnvironment.getApplication(), "ad_free", Purchase.PurchaseState.PENDING)
        startMain()
        assertTrue(prefs.getBoolean(AppPref.IS_PURCHASE_PENDING, false))
        assertFalse(prefs.getBoolean(AppPref.REMOVE_ADS_KEY, false))
        // Clears the dialog record so getLatestDialog returns the dialog from the second start.
        ShadowDialog.reset()
        // The second start reads IS_PURCHASE_PENDING as saved by the first.
        startMain()
        val dialog = ShadowDialog.getLatestDialog()
        // dialog_buy_adfree_pending: one button, no cancel
        assertTrue(dialog.isShowing)
        assertNull(dialog.findViewById<View>(R.id.tvCancel))
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tvBuy).visibility)
    }

    @Test
    fun unspecifiedPurchaseClearsRemovedAndPendingFlags() {
        // Both flags are preset to true. The reads below default to true, so they pass only if the
        // code actually writes false.
        prefs.edit().putBoolean(AppPref.REMOVE_ADS_KEY, true).putBoolean(AppPref.IS_PURCHASE_PENDING, true).commit()
        BillingClient.makeTestPurchase(RuntimeEnvironment.getApplication(), "ad_free", Purchase.PurchaseState.UNSPECIFIED_STATE)
        startMain()
        assertFalse(prefs.getBoolean(AppPref.REMOVE_ADS_KEY, true))
        assertFalse(prefs.getBoolean(AppPref.IS_PURCHASE_PENDING, true))
    }

    @Test
    fun bannersAreRequestedOnlyWhileAdsAreAllowed() {
        // The screenshot directory needs an external storage volume.
        addStorage()
        startMain()
        // Built but not set up yet: get() gives a Context for the directory, and the file is
        // written before onCreate loads the list.
        val screen = Robolectric.buildActivity(ScreenshotActivity::class.java)
        val shots = makeFiles(FileUtils.getScreenshotDirectory(screen.get()), "Screenshot1.jpg")

        // No fill: the requested banner's container is hidden and the screen carries on
        val withAds = screen.setup().get().apply { settle(R.id.loading) }
        val banner = withAds.findViewById<ViewGroup>(R.id.adContainer)
        // The AdView is added even though no ad fills; only the container is hidden.
        assertTrue(banner.getChildAt(0) is AdView)
        assertEquals(View.GONE, banner.visibility)
        // Here the list holds the one file written above.
        assertEquals(shots.size, withAds.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        // The new flag affects only activities created after it; a fresh screenshot screen is
        // built to see it.
        prefs.edit().putBoolean(AppPref.REMOVE_ADS_KEY, true).commit()
        val adFree = Robolectric.buildActivity(ScreenshotActivity::class.java).setup().get().findViewById<ViewGroup>(R.id.adContainer)
        // With ads removed, no AdView is added at all.
        assertEquals(0, adFree.childCount)
        assertEquals(View.GONE, adFree.visibility)
    }
}
