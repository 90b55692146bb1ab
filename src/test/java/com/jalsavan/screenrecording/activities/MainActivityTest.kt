/*
 * Covers the main screen's drawer items, back to the exit screen, first-run defaults, and the
 * overlay switch. The switch asks for camera and audio, then draw-over-apps in Settings, then
 * notifications, then screen-capture consent, and only then starts OverlayService. Started
 * activities, requests and services are read from the Robolectric shadows, and results are
 * delivered by hand.
 */
package com.jalsavan.screenrecording.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.google.android.material.navigation.NavigationView
import com.jalsavan.screenrecording.R
import com.jalsavan.screenrecording.services.OverlayService
import com.module.activities.ExitActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Built on first use, so a test can change prefs before touching main.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /**
     * Runs the drawer item as if it were tapped and returns the next activity it started, or null
     * if it opened none.
     */
    private fun select(itemId: Int): Intent? {
        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(itemId, 0)
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun updateAndRateItemsShowTheirDialogs() {
        // These items open dialogs instead of activities, so the returned intent is ignored.
        select(R.id.navCheckUpdate)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvUpdateNow))
        select(R.id.navRateApp)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvRateNow))
    }

    @Test
    fun shareItemOpensChooserWithMessage() {
        val chooser = select(R.id.navShareApp)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual share intent in EXTRA_INTENT, and that intent holds the
        // message.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(main.getString(R.string.share_app_message)))
    }

    @Test
    fun licenceItemShowsTheLicenceAsset() {
        val intent = select(R.id.navLicenceAndCredits)!!
        assertEquals(LicenseDetailActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(LicenseDetailActivity::class.java, intent).setup().get()
        assertEquals("file:///android_asset/license/licenses.html",
            shadowOf(page.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl)
    }

    @Test
    fun privacyItemShowsThePolicyUrl() {
        val intent = select(R.id.navPrivacyPolicy)!!
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        // The policy page loads the "url" extra exactly as it was passed.
        assertEquals(intent.getStringExtra("url"), shadowOf(page.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl)
    }

    @Test
    fun consentItemOnlyForEeaUsers() {
        // The item is hidden unless EEA_USER is saved; a second activity is built after the flag
        // is set.
        assertFalse(main.findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.navUserConsent).isVisible)
        AppPref.getInstance().setValue("EEA_USER", true)
        val eea = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(eea.findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.navUserConsent).isVisible)
    }

    @Test
    fun backOpensExitAndLeavingFinishes() {
        main.onBackPressed()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ExitActivity::class.java.name, intent.component!!.className)
        val exit = Robolectric.buildActivity(ExitActivity::class.java, intent).setup().get()
        exit.findViewById<AppCompatTextView>(R.id.tvExitYes).performClick()
        assertTrue(exit.isFinishing)
    }

    @Test
    fun firstRunDefaultsAreWrittenOnce() {
        val prefs = AppPref.getInstance().sharedPreferences
        // Touching the lazy property creates the activity, which writes the defaults.
        main
        assertEquals("30", prefs.getString("videoFramerate", null))
        assertEquals("10000", prefs.getString("videoBitrate", null))
        assertEquals("1280x720", prefs.getString("videoResolution", null))
        AppPref.getInstance().setValue("videoResolution", "640x360")
        // A second creation must keep the user's changed value instead of writing the default
        // again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("640x360", prefs.getString("videoResolution", null))
    }

    /**
     * Grants in the shadow app only on success, so later permission checks agree with the answer.
     * Then it delivers the same result for every permission of the last request.
     */
    private fun answerLastRequest(result: Int) {
        val request = shadowOf(main).lastRequestedPermission
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(main.application).grantPermissions(*request.requestedPermissions)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun overlaySwitchAsksEachPermissionThenTurnsTheOverlayOnAndOff() {
        val switch = main.findViewById<SwitchCompat>(R.id.ivScreenOverlay)
        main.findViewById<View>(R.id.cvOverlaySwitch).performClick()
        // Camera and audio are requested together, in this order.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(main).lastRequestedPermission.requestedPermissions)
        answerLastRequest(PackageManager.PERMISSION_GRANTED)

        // The dialog's okay button leads to the system's draw-over-apps settings page.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOkay).performClick()
        val drawOverApps = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, drawOverApps.action)
        // Set before the result arrives, so the activity sees the permission granted when it
        // handles the result.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(main).receiveResult(drawOverApps, Activity.RESULT_OK, null)

        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions)
        answerLastRequest(PackageManager.PERMISSION_GRANTED)
        // The screen-capture consent screen is started for a result; it is matched by the tail of
        // its class name.
        val consent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("MediaProjectionPermissionActivity", consent.component!!.shortClassName.substringAfterLast('.'))
        // The switch stays off until the consent result arrives.
        assertFalse(switch.isChecked)
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, Intent())
        assertTrue(switch.isChecked)
        assertEquals(OverlayService::class.java.name, shadowOf(main.application).nextStartedService.component!!.className)

        main.findViewById<View>(R.id.cvOverlaySwitch).performClick()
        assertFalse(switch.isChecked)
        // Drains every stopped service until none is left. Other services may stop too, so the
        // test only requires OverlayService among them.
        val stopped = generateSequence { shadowOf(main.application).nextStoppedService }.map { it.component!!.className }.toList()
        assertTrue(OverlayService::class.java.name in stopped)
    }

    @Test
    fun refusedCameraShowsTheRationaleAndLeavesTheOverlayOff() {
        main.findViewById<View>(R.id.cvOverlaySwitch).performClick()
        // A refusal shows the camera-and-audio rationale dialog and starts no service.
        answerLastRequest(PackageManager.PERMISSION_DENIED)
        assertEquals(main.getString(R.string.camera_and_audio_access),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvPermissionTitle).text.toString())
        assertFalse(main.findViewById<SwitchCompat>(R.id.ivScreenOverlay).isChecked)
        assertNull(shadowOf(main.application).nextStartedService)
    }
}
