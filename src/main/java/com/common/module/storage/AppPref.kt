/*
 * Keeps app settings in two private SharedPreferences files, a user-data file and an app-hint
 * file, behind one process-wide instance with typed read and write helpers. initialize must run
 * before getInstance or any read of instance; later initialize calls keep the first object. Reads
 * go through the reified get extension, which picks the getter from the requested type. Writes go
 * through setValue or setAppValue, which pick the putter from the value's runtime type and save
 * with apply. The two files have separate key spaces, so one key can hold different values in
 * each.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

class AppPref(mContext: Context) {
    /**
     * Backs getValue and setValue, and is emptied by both clear methods.
     */
    var sharedPreferences: SharedPreferences
    /**
     * Backs getAppValue and setAppValue; clearUserData leaves it alone, while clearAppData empties
     * it as well.
     */
    var sharedPreferencesApp: SharedPreferences

    init {
        // MODE_PRIVATE makes both files accessible only to this app.
        sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        sharedPreferencesApp = mContext.getSharedPreferences(PREF_HINT_NAME, Context.MODE_PRIVATE)
    }

    companion object {
        const val PREF_VIDEO_SIZE = "videoSize"
        const val PREF_VIDEO_RESOLUTION = "videoResolution"
        const val PREF_VIDEO_IS_LANDSCAPE = "isLandscape"
        const val PREF_VIDEO_BITRATE = "videoBitrate"
        const val PREF_VIDEO_FRAMERATE = "videoFramerate"
        const val PREF_VIDEO_IFRAME = "videoIFrame"
        const val PREF_VIDEO_CODEC = "videoCodec"
        const val PREF_VIDEO_ENCODER = "videoEncoder"
        const val PREF_VIDEO_AVC_PROFILE = "videoProfileLevel"
        const val PREF_AUDIO_BITRATE = "audioBitrate"
        const val PREF_AUDIO_BITRATE_POSITION = "audioBitratePosition"
        const val PREF_AUDIO_SAMPLE_RATE = "audioSampleRate"
        const val PREF_AUDIO_SAMPLE_RATE_POSITION = "audioSampleRatePosition"
        const val PREF_AUDIO_CHANNEL = "audioChannel"
        const val PREF_AUDIO_ENCODER = "audioEncoder"
        const val PREF_AUDIO_ACC_PROFILE = "audioProfile"
        const val PREF_AUDIO_CODEC = "audioCodec"
        const val PREF_AUDIO_CHANNELCOUNT = "audioChannelCount"
        const val PREF_AUDIO_SOURCE = "audioSource"
        /**
         * These four keys are var rather than const, so code can reassign them at runtime, and
         * every later read and write then uses the new key name.
         */
        var PREF_IS_VIBRATE = "isVibrateOnCapture"
        var PREF_PLAY_SOUND = "playSoundOnCapture"
        var PREF_SHOW_TOAST = "showToastOnCapture"
        var PREF_IMAGE_FORMAT = "imageFormat"
        const val VIDEO_ORIENTATION = "videoOrientation"
        const val TIME_DELAY_BEFORE_RECORDING = "timerBeforeRecording"
        const val IS_AUDIO_ENABLE = "isAudioEnable"
        const val STOP_ON_SHAKE = "stopOnShake"
        const val STOP_RECORDING_ON_SCREEN_OFF = "stopRecordingOnScreenOff"
        private const val PREF_NAME = "user_data"
        private const val PREF_HINT_NAME = "app_hint_data"
        const val SHOW_TEXT = "showText"
        const val SHOW_TEXT_TEXT_COLOR = "showTextTextColor"
        const val SHOW_TEXT_BORDER_COLOR = "showTextBorderColor"
        const val SHOW_TEXT_BACKGROUND_COLOR = "showTextBackgroundColor"
        const val SHOW_TEXT_BORDER_SIZE = "showTextBorderSize"
        const val SHOW_TEXT_LOCK_POSITION = "showTextLockPosition"
        const val LOGO_IMAGE ="logoImage"
        const val LOGO_IMAGE_PATH = "logoImagePath"
        const val LOGO_IMAGE_OPACITY = "logoImageOpacity"
        const val LOGO_IMAGE_SIZE = "logoImageSize"
        const val LOGO_IMAGE_BORDER_SIZE = "logoImageBorderSize"
        const val LOGO_IMAGE_BORDER_COLOR = "logoImageBorderColor"
        const val LOGO_IMAGE_LOCK_POSITION = "logoImageLockPosition"
        const val MAGIC_BUTTON_TEXT_COLOR = "magicButtonTextColor"
        const val MAGIC_BUTTON_BACKGROUND_COLOR = "magicButtonBackgroundColor"
        const val MAGIC_BUTTON_LONG_PRESS = "magicButtonLongPress"
        const val MAGIC_BUTTON_DOUBLE_TAP = "magicButtonDoubleTap"
        const val MAGIC_BUTTON_SINGLE_TAP = "magicButtonSingleTap"
        const val MAGIC_BUTTON_SWIPE = "magicButtonSwipe"
        const val MAGIC_BUTTON_SIZE = "magicButtonSize"
        const val MAGIC_BUTTON_OPACITY = "magicButtonOpacity"
        const val MAGIC_BUTTON_LOCK_POSITION = "magicButtonLockPosition"
        const val OVERLAY_TEXT = "overlayText"
        const val IS_MAX_SIZE_FOR_VIDEO_ON = "isMaxSizeForVideoOn"
        const val GESTURE_COLOR = "gestureColor"
        const val CAMERA_VIEW_SIZE = "cameraViewSize"
        const val OVERLAY_TEXT_SIZE = "overlayTextSize"
        const val CAMERA_VIEW_BORDER_SIZE = "cameraViewBorderSize"
        const val CAMERA_VIEW_BORDER_COLOR = "cameraViewBorderColor"
        const val CAMERA_VIEW_LOCK_POSITION = "cameraViewLockPosition"
        const val CAMERA_VIEW = "cameraView"
        const val SHOW_MAGIC_BUTTON = "showMagicButton"
        const val IS_STATUS_CHANGED = "isStatusChanged"
        const val REMOVE_ADS_KEY = "REMOVE_ADS_KEY"
        const val EEA_USER_KEY = "EEA_USER"
        const val NATIVE_ADS_CODE = "NATIVE_ADS_CODE"
        const val IS_PURCHASE_PENDING = "IS_PURCHASE_PENDING"
        const val IS_FROM_PLAY_STORE = "IS_FROM_PLAY_STORE"

        /**
         * JvmName renames the generated getter to instanceField so it does not clash on the JVM
         * with the explicit getInstance function below.
         */
        @get:JvmName("instanceField")
        lateinit var instance: AppPref
            private set

        /**
         * initialize must have run first; until then reading instance throws.
         */
        @Synchronized
        fun getInstance(): AppPref = instance

        /**
         * Only the first call builds the instance; later calls, even with another Context, return
         * without changing it.
         */
        fun initialize(context: Context) {
            if (!::instance.isInitialized) {
                instance = AppPref(context)
            }
        }
    }

    private fun clearAppData() {
        // apply writes to disk in the background, so reads right after see the cleared in-memory
        // values before the file is rewritten.
        sharedPreferences.edit().clear().apply()
        sharedPreferencesApp.edit().clear().apply()
    }

    private fun clearUserData() {
        sharedPreferences.edit().clear().apply()
    }

    /**
     * app = true selects the hint file. Each call opens one editor and applies once, so all puts
     * made in block are saved together.
     */
    private inline fun edit(app: Boolean = false, block: SharedPreferences.Editor.() -> Unit) {
        val editor =
            if (app) sharedPreferencesApp.edit() else sharedPreferences.edit()
        editor.block()
        editor.apply()
    }

    // Reads a value of type T, falling back to defaultValue or the type's zero value.
    inline fun <reified T : Any> SharedPreferences.get(
        key: String,
        defaultValue: T? = null,
    ): T {
        // The branch comes from the requested type, not from what is stored.
        // getValue<Int>("videoBitrate") on an absent key returns 0, and getValue("x", 5) infers
        // Int and returns 5. If the entry was written with another type, SharedPreferences throws
        // ClassCastException. Types such as Double fall to the else branch and throw.
        return when (T::class) {
            String::class -> getString(key, defaultValue as? String?) as T
            Int::class -> getInt(key, defaultValue as? Int ?: 0) as T
            Boolean::class -> getBoolean(key, defaultValue as? Boolean?: false) as T
            Float::class-> getFloat(key, defaultValue as? Float ?: 0F) as T
            Long::class-> getLong(key, defaultValue as? Long ?: 0L) as T
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }
    inline fun <reified T : Any> getValue(
        key: String,
        defaultValue: T? = null,
    ): T {
        // These wrappers must be inline with reified T because get needs the concrete type at the
        // call site.
        return sharedPreferences.get(key, defaultValue)
    }
    inline fun <reified T : Any> getAppValue(
        key: String,
        defaultValue: T? = null,
    ): T {
        return sharedPreferencesApp.get(key, defaultValue)
    }

    fun setAppValue(key: String, value: Any?) {
        // The `is String?` branch also matches null, so setAppValue(key, null) calls
        // putString(key, null), which SharedPreferences treats as removing the key.
        when (value) {
            is String? -> edit(app = true) { putString(key, value) }
            is Int -> edit(app = true) { putInt(key, value) }
            is Boolean -> edit(app = true) { putBoolean(key, value) }
            is Float -> edit(app = true) { putFloat(key, value) }
            is Long -> edit(app = true) { putLong(key, value) }
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    fun setValue(key: String, value: Any?) {
        // The stored type follows the argument. setValue("videoBitrate", 4000000) stores an Int,
        // while 4000000L stores a Long, and a later getValue<Int> on that Long entry throws.
        when (value) {
            is String? -> edit { putString(key, value) }
            is Int -> edit { putInt(key, value) }
            is Boolean -> edit { putBoolean(key, value) }
            is Float -> edit { putFloat(key, value) }
            is Long -> edit { putLong(key, value) }
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

}
