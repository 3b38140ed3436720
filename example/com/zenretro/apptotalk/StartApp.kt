package com.zenretro.apptotalk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Build
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app in its host, Robolectric, as Android would: MyApp from the manifest, then the
 * launcher activity, on an Android 10 phone with WhatsApp installed and storage permission granted.
 * Prints the section of the main screen that shows and its status texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
            .setup().get()

        println("Application: ${app.javaClass.name}, launcher activity: ${activity.javaClass.name}")
        for (section in listOf(R.id.layout_device_incompatible, R.id.layout_permission_not_granted,
                R.id.layout_whatsapp_not_installed, R.id.layout_main_content)) {
            if (activity.requireViewById<View>(section).visibility == View.VISIBLE) {
                println("Section shown: ${app.resources.getResourceEntryName(section)}")
            }
        }
        println("Status: ${activity.requireViewById<TextView>(R.id.text_status_title).text}")
        println("Description: ${activity.requireViewById<TextView>(R.id.text_status_description).text}")
    }
}
