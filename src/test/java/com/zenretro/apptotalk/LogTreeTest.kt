/*
 * Checks the app's daily log files: their folder and name, where one day ends and the next begins,
 * and which old file is removed. logFile turns a number of days back into that day's file name.
 * The tests log with Timber.d and expect those lines in today's file.
 */
package com.zenretro.apptotalk

import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class LogTreeTest {

    /**
     * This is milliseconds per day. The Long keeps daysAgo * day from overflowing Int; 25 days is
     * already 2160000000.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * The day text is taken from now minus whole days, so it follows the same midnight as
     * getCurrentDay.
     */
    private fun logFile(daysAgo: Int) =
        LogTree.getFileFromTimeText(app, LogTree.getCurrentDay(Date(System.currentTimeMillis() - daysAgo * day)))

    @Test
    fun appStartLogsDeviceAndAppInfoToTodaysFile() {
        val file = logFile(0)
        assertEquals(File(app.getExternalFilesDir(null), "AppToTalkLog${LogTree.getCurrentDay(Date())}.txt"), file)
        val text = file.readText()
        assertTrue(text.contains("D/MyApp: Initiate AppToTalk..."))
        assertTrue(text.contains("App version: 1.2.1-9-612ff50-release"))
        assertTrue(text.contains("Android SDK version: "))
    }

    @Test
    fun daysAreCutAtMidnightInGmtPlus8() {
        // These two moments are one second apart, on either side of 16:00 GMT, which is midnight
        // in GMT+8.
        assertEquals("20261217", LogTree.getCurrentDay(Date(1797523199000L))) // 2026-12-17 15:59:59 GMT
        assertEquals("20261218", LogTree.getCurrentDay(Date(1797523200000L))) // 2026-12-17 16:00:00 GMT
    }

    @Test
    fun newDaysFileDeletesOnlyTheFileOfSevenDaysBefore() {
        val sevenDaysAgo = logFile(7).apply { writeText("old") }
        val eightDaysAgo = logFile(8).apply { writeText("older") }
        // Today's file exists from app start, so this line must leave the seven-day-old file in
        // place.
        Timber.d("The day's file exists already")
        assertTrue(sevenDaysAgo.exists())

        // Deleting today's file makes the next line start a new file. That removes the file from
        // exactly seven days back and keeps the one from eight days back.
        logFile(0).delete()
        Timber.d("A new day's file")
        assertFalse(sevenDaysAgo.exists())
        assertTrue(eightDaysAgo.exists())
        assertTrue(logFile(0).readText().contains("A new day's file"))
    }
}
