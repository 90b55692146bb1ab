package app.dialog

import android.app.Activity
import android.app.Service
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.common.module.storage.AppPref

import logging.Logger

import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Helpers for the app's file and directory operations.
 */
object FileUtils {

    /**
     * Builds a timestamped screenshot file name whose extension follows the saved image format.
     */
    fun getScreenshotFileName(): String {

        // Stays empty if the saved format is outside 0..5, so the method then returns an empty
        // string.
        var fileName = ""
        val mPrefs = AppPref.getInstance()
        val mSimpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val mImageFormat = mPrefs.getValue(AppPref.PREF_IMAGE_FORMAT, 0)

        when (mImageFormat) {
            // Formats 0 to 3 all give a .jpg name; only 4 and 5 change the extension.
            0, 1, 2, 3 ->
                fileName = "Screenshot" + mSimpleDateFormat.format(Calendar.getInstance().time) + ".jpg"

            4 ->
                fileName = "Screenshot" + mSimpleDateFormat.format(Calendar.getInstance().time) + ".png"

            5 ->
                fileName = "Screenshot" + mSimpleDateFormat.format(Calendar.getInstance().time) + ".webp"
        }

        return fileName
    }

    /**
     * Deletes a File.

     * @param filepath path of file
     */
    fun deleteFile(filepath: String) {
        // A missing file is a no-op.
        val deleteMedia = File(filepath)
        if (deleteMedia.exists()) {
            deleteMedia.delete()
        }
    }

    fun deleteAdDataFile(context: Context) {
        // Same data-dir path that readAdData and writeAdData use.
        val file = File(context.applicationInfo.dataDir + "/" + AppConstants.AD_DATA_FILE_NAME)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Screenshot output directory, created if missing.
     */
    fun getScreenshotDirectory(context: Activity): String {
        // SCREENSHOTS_SUBDIR already starts with a separator, so the path holds a doubled
        // separator; File collapses it when it normalizes the path.
        val dir = File(getExternalMediaPath(context) + File.separator + AppConstants.SCREENSHOTS_SUBDIR)
        if (!dir.exists()) {
            // mkdir creates only the last level, and its result is not checked, so the path is
            // returned either way.
            dir.mkdir()
        }
        return dir.absolutePath
    }


    /**
     * Video output directory, created if missing.
     */
    fun getVideoDirectory(context: Service): String {
        val dir = File(getServiceMediaPath(context) + File.separator + AppConstants.VIDEOS_SUBDIR)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir.absolutePath
    }


    /**
     * Formats a byte count as KB, MB or GB; sizes of a terabyte or more give an empty string.
     */
    fun formatFileSize(size: Long): String {
        val sizeFormat = DecimalFormat("0.00")

        val formattedSizeGB: String
        val formattedSizeMB: String
        val formattedSizeKB: String

        // Binary units, compared as floats; e.g. 1536 gives "1.50 KB" and 5242880 gives "5.00 MB".
        // Zero gives "0.00 KB".
        if (size.toFloat() < AppConstants.MB_TO_BYTES) {
            formattedSizeKB = sizeFormat.format(size / AppConstants.KB_TO_BYTES)
            return "$formattedSizeKB KB"

        } else if (size.toFloat() < AppConstants.GB_TO_BYTES) {
            formattedSizeMB = sizeFormat.format(size / AppConstants.MB_TO_BYTES)
            return "$formattedSizeMB MB"

        } else if (size.toFloat() < AppConstants.TB_TO_BYTES) {
            formattedSizeGB = sizeFormat.format(size / AppConstants.GB_TO_BYTES)
            return "$formattedSizeGB GB"
        }

        // Reached only for 1 TB (2^40 bytes) or more.
        return ""
    }


    /**
     * Trimmed video output directory, created if missing.
     */
    fun getTrimVideoDirectory(context: Activity): String {
        val dir = File(getExternalMediaPath(context) + File.separator + AppConstants.TRIM_VIDEOS_SUBDIR)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir.absolutePath
    }


    /**
     * Returns the first external media directory of the app.
     */
    internal fun getExternalMediaPath(context: Activity): String {

        return context.externalMediaDirs[0].absolutePath

    }


    /**
     * Returns the first external media directory of the app.
     */
    internal fun getServiceMediaPath(context: Service): String {

        return context.externalMediaDirs[0].absolutePath

    }


    /**
     * Gets a file Uri from a given location.

     * @param path    the file path
     * @return the Uri, or null if the file is empty or missing
     */
    internal fun getFileUri(path: String, context: Context): Uri? {
        val f = File(path)
        // File.length() is also 0 for a missing file, so both empty and missing files return null.
        if (f.length() == 0L) {
            return null
        }

        val uri: Uri

        // From N on, a content Uri through FileProvider. The authority must match a provider
        // declared in the manifest, and the file must lie under its configured paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                    context,
                    "com.jalsavan.screenrecording.provider",
                    f)

        } else {
            uri = Uri.fromFile(f)
        }

        return uri
    }


    /**
     * directory where store logo image.
     */
    fun getLogoImageDirectory(context: Activity): String {
        val fileLocation = File.separator + AppConstants.LOGO_IMAGES_SUBDIR

        val dir = File(getExternalMediaPath(context) + fileLocation)

        if (!dir.exists()) {
            // create the directory if necessary
            dir.mkdir()
        }
        return dir.absolutePath
    }


    /**
     * Performs a file scan to add the file to media database,
     * so that it's discoverable by other apps.
     */
    fun scanMediaFile(context: Context, path: String) {
        // A null MIME type lets the scanner infer the type from the extension. The lambda's path
        // shadows the parameter.
        MediaScannerConnection.scanFile(context, arrayOf(path), null) { path, uri -> onMediaScanned(path, uri) }
    }

    /**
     * Logs the result of a media scan.
     */
    private fun onMediaScanned(path: String?, uri: Uri?) {
        Logger.log("ExternalStorage", "Scanned $path:")
        Logger.log("ExternalStorage", "-> uri=" + uri)
    }

    fun readAdData(context: Context): String {
        try {
            var mFile = File(context.applicationInfo.dataDir + "/" + AppConstants.AD_DATA_FILE_NAME)
            // A missing file throws FileNotFoundException, an IOException, so the method returns
            // "".
            var mInputStream = FileInputStream(mFile)
            var mByteArray = ByteArray(mInputStream.available())
            mInputStream.read(mByteArray)
            mInputStream.close()
            return String(mByteArray, Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }
    }

    fun writeAdData(context: Context, mJsonResponse: String) {
        try {
            // FileWriter replaces any existing content. On Android its default charset is UTF-8,
            // which matches the decoding in readAdData.
            var mFile = FileWriter(context.applicationInfo.dataDir + "/" + AppConstants.AD_DATA_FILE_NAME)
            mFile.use {
                mFile.write(mJsonResponse)
                mFile.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

}
