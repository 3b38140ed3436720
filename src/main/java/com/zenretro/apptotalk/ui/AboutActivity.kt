/*
 * Shows the about screen: it sets up the action bar with an up arrow and title, fills in the app
 * version, and opens the blog page in the browser when the link text is tapped, logging an
 * analytics event first.
 */
package com.zenretro.apptotalk.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.zenretro.apptotalk.AppAnalytics
import com.zenretro.apptotalk.CommonUtils
import com.zenretro.apptotalk.databinding.ActivityAboutBinding

class AboutActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityAboutBinding
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "About"
        
        binding.textLink.setOnClickListener {
            AppAnalytics.logEvent(AppAnalytics.Event.CLICK_ABOUT_LINK)
            CommonUtils.openBrowser(this, "https://www.app-maker.example/blog/walkie-talkie-app")
        }
        binding.textVersion.text = CommonUtils.getAppVersion()
    }
    
    /**
     * The up arrow acts as a back press, so the screen closes; returning true marks the navigation
     * as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
