/*
 * Mirrors every Timber log call into logcat and into one append-only text file per day in the
 * app's external files directory. The companion builds file names from a day stamp computed in the
 * GMT+8 zone. log formats each line, appends it through insertLogIntoLogfile and then forwards it
 * to logcat. Creating a new day's file is what triggers deletion of the file from seven days
 * earlier.
 */
package com.zenretro.apptotalk

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

class LogTree(val context: Context) : Timber.DebugTree() {

    companion object {
        private const val BASE_FILE_NAME = "AppToTalkLog"

        fun getFileFromTimeText(context: Context, timeText: String): File {
            val fileName = BASE_FILE_NAME + timeText + ".txt"
            return File(context.getExternalFilesDir(null), fileName)
        }

        fun getCurrentDay(date: Date): String {
            val sdf = SimpleDateFormat("yyyyMMdd", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("GMT+8")
            return sdf.format(date)
        }

        fun getCurrentHour(): String {
            val sdf = SimpleDateFormat("yyyyMMddHH", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("GMT+8")
            return sdf.format(Date())
        }
    }

    /**
     * Shared formatter. SimpleDateFormat is not thread-safe, so the only method that uses it is
     * synchronized.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        insertLogIntoLogfile(getLogContent(priority, tag, message))

        if (priority == Log.ASSERT) {
            Log.wtf(tag, message)
        } else {
            Log.println(priority, tag, message)
        }
    }

    @Synchronized
    private fun getLogContent(priority: Int, tag: String?, message: String): String {
        val now = System.currentTimeMillis()
        // Priorities outside Log's six levels are written as "?".
        val d = when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            Log.ASSERT -> "A"
            else -> "?"
        }
        val t = tag ?: "?"
        val threadId = Thread.currentThread().id // Store thread ID for later debugging
        // MM-dd HH:mm:ss.SSS V/TAG: ContentData | Thread ID
        return "${dateFormat.format(Date(now))} $d/$t: $message |T:$threadId\n"
    }

    private fun insertLogIntoLogfile(logContent: String) {
        // Delete log file 7 days ago
        val currentDay = getCurrentDay(Date())
        val currentFile = getFileFromTimeText(context, currentDay)
        // Cleanup runs only when this call actually created the day's file, so it is tied to the
        // first write of each new day file.
        if (!currentFile.exists()) {
            if (currentFile.createNewFile()) {
                deleteSevenDaysAgoFile()
            }
        }

        // Log to txt file
        val logFile = getFileFromTimeText(context, currentDay)
        // The file is opened in append mode and closed after each line, so every log call reopens
        // it.
        val buf = BufferedWriter(FileWriter(logFile, true))
        buf.write(logContent)
        buf.close()
    }

    private fun deleteSevenDaysAgoFile(): Boolean {
        val date = Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Subtracts seven days in the device's default zone, then formats the result in GMT+8, and
        // deletes only the file for that single day. Files from earlier days are left in place.
        calendar.add(Calendar.DAY_OF_YEAR, -7)
        val sevenDayAgo = calendar.time
        val sevenDayAgoStr = getCurrentDay(sevenDayAgo)
        val sevenDayAgoFile = getFileFromTimeText(context, sevenDayAgoStr)
        return if (sevenDayAgoFile.exists()) {
            sevenDayAgoFile.delete()
        } else false
    }

}
