/*
 * At application start, stores the context in a static field, plants LogTree so Timber output
 * reaches the daily file, then logs device info.
 */
package com.zenretro.apptotalk

import android.app.Application
import android.content.Context
import timber.log.Timber

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this

        Timber.plant(LogTree(this))
        Timber.d("Initiate AppToTalk...")
        CommonUtils.printInfo(appContext)
    }

    companion object {
        lateinit var appContext: Context
    }

}
