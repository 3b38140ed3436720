package com.zenretro.apptotalk

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** The host's part of the device: an Android 10 phone, its permission, WhatsApp and its files. */
val app get() = RuntimeEnvironment.getApplication()

fun android10(storage: Boolean = true, whatsApp: Boolean = true) {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
    if (storage) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    if (whatsApp) shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
}

/** A voice note that WhatsApp saved, with the media info the player needs to play it. */
fun voiceNote(folder: String, name: String): File {
    val dir = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Voice Notes/$folder")
    dir.mkdirs()
    val file = File(dir, name)
    file.writeText("opus")
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(1000, 0))
    return file
}

/** No store app: only a browser opens this web address, and any other unhandled intent throws. */
fun onlyBrowserFor(url: String) {
    shadowOf(app).checkActivities(true)
    val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser)
}

fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
