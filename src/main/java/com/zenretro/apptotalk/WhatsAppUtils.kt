/*
 * Helpers for the messaging app whose package is PACKAGE_NAME: checking that it is installed,
 * opening its store listing, reading its notifications and playing its newest voice note from
 * shared storage. proceedNotification reads a notification's extras, drops the sync placeholder,
 * and stores the current time through PrefsManager when the newest line holds the voice-message
 * marker. Voice-note lookup chains getVoiceNotesDir, then getLastVoiceNotesDir, then
 * getLastVoiceFile, each step going one folder level deeper by taking the name with the biggest
 * number. playVoiceNote then plays that file and saves its path in PrefsManager, so PrefsManager
 * must be usable before these paths run.
 */
package com.zenretro.apptotalk

import android.app.Notification
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.SpannableString
import com.zenretro.apptotalk.data.PrefsManager
import java.io.File
import timber.log.Timber

object WhatsAppUtils {

    const val PACKAGE_NAME = "com.whatsapp"

    /**
     * Asks the package manager for the package's info; NameNotFoundException means the package is
     * absent, so it returns false.
     */
    fun isInstalled(context: Context): Boolean {
        val pm: PackageManager = context.packageManager
        return try {
            pm.getPackageInfo(PACKAGE_NAME, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Tries the store app's market: link first; when no activity handles that scheme,
     * ActivityNotFoundException sends it to the https listing instead.
     */
    fun openInGooglePlay(context: Context) {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$PACKAGE_NAME")
                )
            )
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$PACKAGE_NAME")
                )
            )
        }
    }

    fun proceedNotification(notification: Notification) {

        val bundle = notification.extras
        if (bundle == null) {
            Timber.d("Data is a Notification, but the bundle is null.")
            return
        }

        // The sync placeholder carries no message, so it is dropped before any message text is
        // read.
        if (isCheckMessage(bundle)) {
            Timber.d("WhatsApp: Checking for new messages")
            return
        }

        Timber.d("${notification.contentIntent}")

        val lastMessage = getLastMessage(bundle)
        val isVoiceMessage = isVoiceMessage(lastMessage)

        Timber.d("Last message: $lastMessage, isVoiceMessage: $isVoiceMessage")

        // Only a voice message updates the stored time; any other message leaves the previous
        // value in place.
        if (isVoiceMessage) {
            PrefsManager.setLastVoiceNoteNotificationTime(System.currentTimeMillis())
            Timber.d("Save current time into PrefsManager.lastVoiceNoteNotificationTime")
        }
    }

    /**
     * Returns true only when the file exists and start() returns without an exception; the player
     * releases itself when playback completes, and if setup or start throws it is released here
     * and false is returned.
     */
    fun playVoiceNote(context: Context, file: File): Boolean {
        if (file.exists()) {
            val mp = MediaPlayer.create(context, Uri.fromFile(file))
            try {
                Timber.d("Play opus file: $file")
                mp.setOnCompletionListener { it.release() }
                mp.start()
                // The path is saved only after start() has succeeded, so a failed play never
                // overwrites the last good path.
                PrefsManager.setLastVoiceNotePath(file.absolutePath)
            } catch (e: IllegalStateException) {
                Timber.e(e)
                mp?.release()
                return false
            } catch (e: RuntimeException) {
                Timber.e(e)
                mp?.release()
                return false
            }
        } else {
            Timber.d("latestFile not existed")
            return false
        }

        return true
    }

    /**
     * Builds the file from the chosen name without checking that it exists; playVoiceNote does
     * that check before playing.
     */
    fun getLastVoiceFile(): File? {

        val lastVoiceNotesDir = getLastVoiceNotesDir()
        if (lastVoiceNotesDir == null) {
            Timber.d("File not existed: $lastVoiceNotesDir")
            return null
        }

        // list() gives null when the path cannot be listed as a directory, which ends the lookup
        // with null.
        val fileNames = lastVoiceNotesDir.list() ?: return null

        // Pick the entry whose name carries the biggest number
        val latestName = CommonUtils.getNameWithBiggestNumber(fileNames)
        val latestFile = File("$lastVoiceNotesDir/$latestName")

        Timber.d("latestFile: $latestFile")

        return latestFile
    }

    /**
     * Returns null when the base folder is missing, cannot be listed, or the chosen subfolder does
     * not exist.
     */
    fun getLastVoiceNotesDir(): File? {
        val voiceNotesDir = getVoiceNotesDir()
        val wantedVoiceNoteDirPath = voiceNotesDir.absolutePath
        if (!voiceNotesDir.exists()) {
            Timber.d("File not existed: $voiceNotesDir")
            return null
        }

        val dirNames = voiceNotesDir.list() ?: return null

        // Pick the subfolder whose name carries the biggest number
        val latestName = CommonUtils.getNameWithBiggestNumber(dirNames)
        val file = File("$wantedVoiceNoteDirPath/$latestName")
        if (!file.exists()) {
            Timber.d("File not existed: $file")
            return null
        }

        return file
    }

    /**
     * Prefers the older folder directly under external storage when it exists; otherwise it
     * returns the Android/media path unchecked, leaving existence to getLastVoiceNotesDir.
     */
    fun getVoiceNotesDir(): File {
        val phoneStorage = Environment.getExternalStorageDirectory().absolutePath
        val wantedVoiceNoteDirOld = "$phoneStorage/WhatsApp/Media/WhatsApp Voice Notes"
        val fileOld = File(wantedVoiceNoteDirOld)
        if (fileOld.exists()) return fileOld

        return File("$phoneStorage/Android/media/$PACKAGE_NAME/WhatsApp/Media/WhatsApp Voice Notes")
    }

    private fun isCheckMessage(bundle: Bundle): Boolean {
        val title = (bundle.get(Notification.EXTRA_TITLE) as CharSequence?)?.toString()
        // EXTRA_TEXT may be a plain String or a styled SpannableString; the String cast throws for
        // the styled form, so the catch reads it again as SpannableString.
        val text: String? = try {
            bundle.get(Notification.EXTRA_TEXT) as String?
        } catch (e: ClassCastException) {
            bundle.get(Notification.EXTRA_TEXT).let {
                (it as SpannableString?)?.toString()
            }
        }

        // Both strings must match exactly; a null title or text yields false.
        return "WhatsApp" == title && "Checking for new messages" == text
    }

    /**
     * Grouped notifications put one entry per message in EXTRA_TEXT_LINES and the last one is
     * taken. For example, lines ["Hi", marker line] return the marker line. Without that array it
     * falls back to EXTRA_TEXT, and missing text or an empty array gives "".
     */
    private fun getLastMessage(bundle: Bundle): String {
        val textLines = bundle.get(Notification.EXTRA_TEXT_LINES) as Array<*>?
        if (textLines == null) {
            val text: String? = try {
                bundle.get(Notification.EXTRA_TEXT) as String?
            } catch (e: ClassCastException) {
                bundle.get(Notification.EXTRA_TEXT).let {
                    (it as SpannableString?)?.toString()
                }
            }

            return text ?: ""
        }

        if (textLines.isEmpty()) return ""

        return try {
            textLines[textLines.size - 1] as String
        } catch (e: ClassCastException) {
            (textLines[textLines.size - 1] as SpannableString).toString()
        }
    }

    /**
     * A substring match, so the marker counts anywhere in the line.
     */
    private fun isVoiceMessage(message: String) = message.contains("\ud83c\udfa4 Voice message")

    /**
     * Debug helper that logs every extra, then each text line on its own.
     */
    fun printBundle(bundle: Bundle) {
        Timber.d("Read bundle data.....")
        for (key in bundle.keySet()) {
            Timber.d("bundle[$key]: ${bundle[key]}")
        }

        val list = bundle.get(Notification.EXTRA_TEXT_LINES) as Array<*>?
        list?.forEach {
            Timber.d("text: $it")
        }
    }
}
