/*
 * Shared app-wide values: storage paths built from the external storage root, byte-unit factors
 * used to format file sizes, and mutable fields that any caller can read and overwrite to share
 * recording and session state between components.
 */
package app.dialog

import android.os.Environment

import java.io.File

/**
 * Collection of constants used in the application.
 */
object AppConstants {

    var recording: Boolean = false
    internal val AD_DATA_FILE_NAME = "adDataFile"

    /**
     * Root application directories structure.
     */
    internal val rootDirectory = Environment.getExternalStorageDirectory().toString() + File.separator + "Screen Recording"
    internal val imagesDirectory = rootDirectory + File.separator + "Screen Recording Images"
    internal val tempDirectory = rootDirectory + File.separator + ".temp"
    /**
     * Holds the same string as rootDirectory, because File.toString returns the path.
     */
    internal val publicDirectoryPath = Environment.getExternalStorageDirectory().path + File.separator + "Screen Recording"
    internal val VIDEOS_SUBDIR = File.separator + "Videos"
    internal val TRIM_VIDEOS_SUBDIR = File.separator + "Trim Videos"
    internal val SCREENSHOTS_SUBDIR = File.separator + "Screenshots"
    internal val LOGO_IMAGES_SUBDIR = File.separator + "Logo Images"

    internal val SCHEDULED_NOTIFICATION_HOUR = 9

    var outputPath = ""


    /**
     * File formatting constants.
     */
    internal val KB_TO_BYTES = 1024.00f
    /**
     * Each unit is 1024 times the one before it: MB is 1,048,576 and GB is 1,073,741,824, both
     * kept as Float.
     */
    internal val MB_TO_BYTES = KB_TO_BYTES * KB_TO_BYTES
    internal val GB_TO_BYTES = MB_TO_BYTES * KB_TO_BYTES
    internal val TB_TO_BYTES = GB_TO_BYTES * KB_TO_BYTES

    var sessionFlag = false
    var recordingState = 0
    var recordingOrientation = 0

    var selectedQuality = -1

    val launchedFromNotifKey = "launchedFromNotif"
}
