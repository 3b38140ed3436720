/*
 * Keeps the app's small persistent state in one private SharedPreferences file: an on/off flag,
 * the path of the last voice note played and the time of the last voice-message notification.
 * Writes use apply(), so the in-memory value changes at once while the disk write happens later.
 */
package com.zenretro.apptotalk.data

import android.content.Context
import android.content.SharedPreferences
import com.zenretro.apptotalk.MyApp

object PrefsManager {
    private const val PREFS_FILE = "AppToTalk.sp"
    private const val KEY_IS_ACTIVE = "isActive"
    private const val KEY_LAST_VOICE_NOTE_PATH = "lastVoiceNotePath"
    private const val KEY_LAST_VOICE_NOTE_NOTIFICATION_TIME = "lastVoiceNoteNotificationTime"

    /**
     * This runs on first access to the object, so MyApp.appContext must already be set.
     */
    private val sharedPrefs: SharedPreferences = MyApp.appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun isActive(): Boolean {
        // Defaults to true, so the app counts as active until setActive(false) is stored.
        return sharedPrefs.getBoolean(KEY_IS_ACTIVE, true)
    }

    fun setActive(value: Boolean) {
        sharedPrefs.edit().putBoolean(KEY_IS_ACTIVE, value).apply()
    }

    fun getLastVoiceNotePath(): String {
        // An empty string means no voice note has been played yet.
        return sharedPrefs.getString(KEY_LAST_VOICE_NOTE_PATH, "") ?: ""
    }

    fun setLastVoiceNotePath(value: String) {
        sharedPrefs.edit().putString(KEY_LAST_VOICE_NOTE_PATH, value).apply()
    }

    fun getLastVoiceNoteNotificationTime(): Long {
        // 0 means no voice-message notification has been recorded yet.
        return sharedPrefs.getLong(KEY_LAST_VOICE_NOTE_NOTIFICATION_TIME, 0)
    }

    fun setLastVoiceNoteNotificationTime(value: Long) {
        sharedPrefs.edit().putLong(KEY_LAST_VOICE_NOTE_NOTIFICATION_TIME, value).apply()
    }
}
