/*
 * Stateless helpers used across the app. They check system settings to see whether this app's
 * accessibility service and notification listener are enabled, pick the name holding the largest
 * number, and dump device, build and storage info to Timber. They also launch a browser, an audio
 * document picker or a MediaStore listing, reading everything they need from the passed Context or
 * from system APIs.
 */
package com.zenretro.apptotalk

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.zenretro.apptotalk.service.MyAccService
import timber.log.Timber

object CommonUtils {

    /**
     * Returns true unconditionally, so every caller treats the user as a free user.
     */
    fun isFreeUser(): Boolean {
        return true
    }

    /**
     * Scores each name by its whole value when it parses as a Long, otherwise by the number formed
     * from its digits, and keeps the first name with the strictly highest positive score. Example:
     * for "a12b3", "007" and "x" the scores are 123, 7 and 0, so "a12b3" wins. Returns an empty
     * string for an empty array or when no score is above zero, including negatives such as "-5".
     */
    fun getNameWithBiggestNumber(names: Array<String>): String {
        var nameWithBiggestNumber = ""
        var max = 0L
        for (name in names) {
            var currentLong = name.toLongOrNull() ?: 0L
            if (currentLong == 0L) {
                currentLong = getDigitsFromString(name)
            }
            if (currentLong > max) {
                max = currentLong
                nameWithBiggestNumber = name
            }
        }
        return nameWithBiggestNumber
    }

    fun getDigitsFromString(string: String): Long {
        // Strips every non-digit and parses the rest. Having no digits, or a digit run too long
        // for a Long, gives 0. Example: "v1.2.10" becomes 1210.
        return string.replace("[^\\d]".toRegex(), "").toLongOrNull() ?: 0L
    }

    /**
     * Reads the secure setting that lists enabled accessibility services as colon-separated
     * flattened component names, and checks whether any entry equals this app's MyAccService
     * component. Returns false when the setting is absent.
     */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val cn = ComponentName(context, MyAccService::class.java)

        val flat = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val ms = TextUtils.SimpleStringSplitter(':')
        ms.setString(flat)
        while (ms.hasNext()) {
            // Entries that cannot be parsed as a component name are skipped instead of ending the
            // check.
            val cnf = ComponentName.unflattenFromString(ms.next()) ?: continue
            if (cnf == cn) {
                return true
            }
        }
        return false
    }

    fun isNotificationAccessEnabled(context: Context): Boolean {
        return NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains(BuildConfig.APPLICATION_ID)
    }

    fun isLowRamDevice(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
                ?: return false
        return activityManager.isLowRamDevice
    }

    fun getAppVersion(): String {
        // Joins version name, version code, git hash and build type with hyphens, for logging.
        return "${BuildConfig.VERSION_NAME}-${BuildConfig.VERSION_CODE}-${BuildConfig.GIT_HASH}-${BuildConfig.BUILD_TYPE}"
    }

    fun printInfo(context: Context) {
        Timber.d("--------------- Device Info ---------------")
        Timber.d("Manufacturer: ${Build.MANUFACTURER}")
        Timber.d("Brand: ${Build.BRAND}")
        Timber.d("Model: ${Build.MODEL}")
        Timber.d("Device: ${Build.DEVICE}")
        Timber.d("Product: ${Build.PRODUCT}")
        Timber.d("Is low RAM: ${isLowRamDevice(context)}")
        Timber.d("Android SDK version: ${Build.VERSION.SDK_INT}")
        Timber.d("Bootloader: ${Build.BOOTLOADER}")
        Timber.d("Display: ${Build.DISPLAY}")
        Timber.d("Host: ${Build.HOST}")
        Timber.d("Hardware: ${Build.HARDWARE}")
        Timber.d("Fingerprint: ${Build.FINGERPRINT}")
        Timber.d("User: ${Build.USER}")
        Timber.d("--------------- App Info ---------------")
        Timber.d("App ID: ${BuildConfig.APPLICATION_ID}")
        Timber.d("App version: ${getAppVersion()}")
        Timber.d("Is debug: ${BuildConfig.DEBUG}")
    }

    /**
     * Opens the URL in whatever activity handles ACTION_VIEW. When none exists, it logs the error
     * and shows a short toast instead of crashing.
     */
    fun openBrowser(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
            Toast.makeText(context, "Failed to open $url. Browser app not found.", Toast.LENGTH_SHORT).show()
        }
    }

    fun printDirs(context: Context) {
        Timber.d("External files dir: ${context.getExternalFilesDir("")}")
        Timber.d("Root dir: ${Environment.getRootDirectory()}")
        Timber.d("Data dir: ${Environment.getDataDirectory()}")
        Timber.d("Ext storage state: ${Environment.getExternalStorageState()}")
        Timber.d("DownloadCache dir: ${Environment.getDownloadCacheDirectory()}")
        Timber.d("Ext storage dir: ${Environment.getExternalStorageDirectory()}")
        Timber.d("Ext storage public dir: ${Environment.getExternalStoragePublicDirectory("")}")
    }

    fun pickAudioFile(context: Context) {
        // The picker is offered only when WhatsAppUtils.getLastVoiceFile returns a value.
        // Otherwise the user gets a toast and nothing is launched.
        if (WhatsAppUtils.getLastVoiceFile() == null) {
            Toast.makeText(context, "Cannot find WhatsApp's last voice note", Toast.LENGTH_SHORT).show()
            Timber.d("Cannot find WhatsApp's last voice note")
            return
        }
        // ACTION_OPEN_DOCUMENT with an audio MIME wildcard opens the system document picker
        // limited to audio files.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "audio/*"
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Activity not found!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Queries every row of the external MediaStore Files collection, with no selection or sort
     * order, and logs each row's id, display name, relative path and owner package.
     */
    fun openContentResolver(context: Context) {
        val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH,
                MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME
        )

        Timber.d("Accessing MediaStore...")
        // use closes the cursor when the block ends, even on an exception. A null cursor skips the
        // block entirely.
        context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                null,
                null,
                null)?.use { cursor ->
            // Cache column indices.
            val idColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val nameColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val pathColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
            val ownerPackageColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME)

            Timber.d("Cursor count: ${cursor.count}")
            while (cursor.moveToNext()) {
                val cursorPos = cursor.position
                val id = cursor.getLong(idColumn)
                val name = cursor.getString(nameColumn)
                val path = cursor.getString(pathColumn)
                val ownerPackage = cursor.getString(ownerPackageColumn)

                Timber.d("Cursor $cursorPos: $id, $name, $path, $ownerPackage")
            }
        }
    }
}
