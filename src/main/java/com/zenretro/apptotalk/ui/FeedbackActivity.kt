/*
 * Collects free-text feedback and sends it through FirebaseManager, together with today's log
 * file. Tapping send checks the text, disables the field and the button, then starts the send.
 * Both callback branches enable the controls again, and only success clears the text.
 */
package com.zenretro.apptotalk.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.zenretro.apptotalk.AppAnalytics
import com.zenretro.apptotalk.LogTree
import com.zenretro.apptotalk.data.FirebaseManager
import com.zenretro.apptotalk.databinding.ActivityFeedbackBinding

import java.util.Date

class FeedbackActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityFeedbackBinding
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Feedback"
        
        // Tapping anywhere in the details box focuses the text field, so the whole box acts as the
        // input area.
        binding.layoutFeedbackDetails.setOnClickListener { binding.editFeedbackDetails.requestFocus() }
        binding.buttonSendFeedback.setOnClickListener {
            AppAnalytics.logEvent(AppAnalytics.Event.CLICK_SEND_FEEDBACK_BUTTON)
            sendFeedback()
        }
        
        binding.textReadLogs.visibility = View.GONE
        binding.textReadLogs.setOnClickListener {
            startActivity(Intent(this, LogsActivity::class.java))
        }
        
        binding.editFeedbackDetails.requestFocus()
    }
    
    private fun sendFeedback() {
        // Input made only of whitespace trims to empty and gets an inline error instead of being
        // sent.
        val details = binding.editFeedbackDetails.text.toString().trim()
        if (details.isEmpty()) {
            binding.editFeedbackDetails.error = "Cannot be empty!"
            return
        }
        // Both controls are disabled before sending so a second tap cannot start another send
        // while one is running; every callback branch must enable them again, or the form stays
        // locked.
        enableSendingFeedback(false)
        showToast("Sending feedback...")
        // Only the file for the current day is attached, found from the day text that LogTree
        // builds from now.
        val logFile = LogTree.getFileFromTimeText(this, LogTree.getCurrentDay(Date()))
        FirebaseManager.sendFeedback(details, logFile, object : FirebaseManager.Callback {
            override fun onSuccess() {
                // The UI work is posted to the main thread because it touches views, whatever
                // thread the callback runs on.
                runOnUiThread {
                    enableSendingFeedback(true)
                    binding.editFeedbackDetails.text.clear()
                    showToast("Feedback sent. Thank you!")
                }
            }
            
            override fun onFailure() {
                runOnUiThread {
                    enableSendingFeedback(true)
                    showToast("Failed to send your feedback. Please check your internet connection, and try again later.")
                }
            }
        })
    }
    
    private fun enableSendingFeedback(enable: Boolean) {
        binding.editFeedbackDetails.isEnabled = enable
        binding.buttonSendFeedback.isEnabled = enable
    }
    
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    
    private fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
