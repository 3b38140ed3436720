/*
 * Shows today's log file as plain text. onCreate sets up the action bar, then fills the text view
 * with the result of getLatestLogs, which reads the file synchronously on the main thread.
 */
package com.zenretro.apptotalk.ui

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.zenretro.apptotalk.LogTree
import com.zenretro.apptotalk.databinding.ActivityLogsBinding

import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.Date

class LogsActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityLogsBinding
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Logs"
        binding.textLogs.text = getLatestLogs()
    }
    
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    
    /**
     * Reads the day's file line by line and adds a newline after each line, so text that is not
     * empty always ends with one. On an IOException, including a missing file, it shows a toast
     * and returns whatever it read so far, which may be an empty string.
     */
    private fun getLatestLogs(): String {
        val latestLogFile = LogTree.getFileFromTimeText(this, LogTree.getCurrentDay(Date()))
        val sb = StringBuilder()
        try {
            val reader = BufferedReader(FileReader(latestLogFile))
            var line = reader.readLine()
            while (line != null) {
                sb.append(line)
                sb.append('\n')
                line = reader.readLine()
            }
            reader.close()
        } catch (e: IOException) {
            Toast.makeText(this, "Failed to read logs from storage", Toast.LENGTH_SHORT).show()
        }
        return sb.toString()
    }
}
