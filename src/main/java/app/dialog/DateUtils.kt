/*
 * Converts between epoch milliseconds and display strings in the device's default locale, using
 * the day, full month name and year pattern both ways so formatted values parse back;
 * formatElapsedTime prints a duration as minutes and seconds.
 */
package app.dialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {




    /**
     * A null time leaves the formatter without a Date; that exception and any other are printed
     * and yield an empty string.
     */
    fun formatDate(time: Long?): String? {
        return try {
            val outputFormat = SimpleDateFormat(D_M_Y_FORMAT, Locale.getDefault())
            val date = if (time != null) Date(time) else null
            outputFormat.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            "";
        }
    }

    /**
     * Any parse failure, including a null or mismatched string, yields 0.
     */
    fun parseDate(dateString: String?): Long {
        return try {
            SimpleDateFormat(D_M_Y_FORMAT, Locale.getDefault()).parse(dateString)!!.time
        } catch (e: Exception) {
            0
        }
    }


    /**
     * No try here, so an unparseable string throws to the caller.
     */
    fun formatUpdateDate(updateDate: String): String {
        val date = Date(updateDate)
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        return simpleDateFormat.format(date)
    }





    fun formatElapsedTime(time: Long): String {
        return try {
            val outputFormat = SimpleDateFormat("mm:ss", Locale.getDefault())
            // Formatting in UTC makes the epoch start read as 00:00, so 125,000 ms prints "02:05";
            // minutes wrap each hour, so 3,725,000 ms also prints "02:05".
            outputFormat.timeZone = TimeZone.getTimeZone("UTC")
            outputFormat.format(Date(time))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }



    const val D_M_Y_FORMAT = "dd MMMM yyyy"
}
