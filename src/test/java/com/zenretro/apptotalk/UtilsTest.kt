/*
 * Checks how the newest WhatsApp voice note is picked. CommonUtils reads a number from the digits
 * in a name, and getLastVoiceFile takes the biggest-numbered file in the biggest-numbered folder.
 */
package com.zenretro.apptotalk

import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun biggestNumberWinsByTheDigitsInTheName() {
        // Digits are joined in order, not summed. "a12" gives 12, which beats 7. "a1b2" and "12"
        // both give 12, and the first one listed is kept.
        assertEquals("a12", CommonUtils.getNameWithBiggestNumber(arrayOf("7", "a12")))
        assertEquals("a1b2", CommonUtils.getNameWithBiggestNumber(arrayOf("a1b2", "12")))
        // With no number above 0 among the names, the result is empty.
        assertEquals("", CommonUtils.getNameWithBiggestNumber(arrayOf("Sent", "0", ".nomedia")))
        // Twenty digits overflow a Long and read as 0, so 5 wins; "a99999999999999999999" below
        // gives 0 the same way.
        assertEquals("5", CommonUtils.getNameWithBiggestNumber(arrayOf("99999999999999999999", "5")))
        assertEquals(123L, CommonUtils.getDigitsFromString("12b3"))
        assertEquals(0L, CommonUtils.getDigitsFromString("PTT-.opus"))
        assertEquals(0L, CommonUtils.getDigitsFromString("a99999999999999999999"))
    }

    @Test
    fun newestVoiceNoteIsTheBiggestFileInTheBiggestFolder() {
        assertNull(WhatsAppUtils.getLastVoiceFile())
        voiceNote("202649", "PTT-20261210-WA0031.opus")
        voiceNote("202650", "PTT-20261217-WA0009.opus")
        val newest = voiceNote("202650", "PTT-20261217-WA0010.opus")
        // A Sent folder has no digits, so it never wins the folder choice.
        File(newest.parentFile!!.parentFile, "Sent").mkdirs()
        assertEquals(newest, WhatsAppUtils.getLastVoiceFile())
    }

    @Test
    fun voiceNotesUnderAndroidMediaAreFoundWhenTheOldFolderIsMissing() {
        // With no WhatsApp folder at the old location, the one under Android/media is searched.
        val dir = File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes/202650")
        dir.mkdirs()
        File(dir, "PTT-20261217-WA0001.opus").writeText("opus")
        assertEquals(File(dir, "PTT-20261217-WA0001.opus"), WhatsAppUtils.getLastVoiceFile())
    }
}
