// Stand-in for Firebase Storage (a server that can't be had here): a local bucket folder on this
// machine, the system property "firebase.local.dir" (default: <java.io.tmpdir>/apptotalk-firebase).
// putFile really copies the file to <folder>/<reference path>.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class FirebaseStorage {

    val reference = StorageReference("")

    companion object {
        val localDir: File
            get() = File(System.getProperty("firebase.local.dir")
                ?: File(System.getProperty("java.io.tmpdir"), "apptotalk-firebase").path)
    }
}

class StorageReference(private val path: String) {

    fun child(pathString: String) = StorageReference(if (path.isEmpty()) pathString else "$path/$pathString")

    /**
     * Fails with the copy's error, such as a file that can't be read or a folder that can't be
     * written.
     */
    fun putFile(uri: Uri): Task<File> = try {
        val target = File(FirebaseStorage.localDir, path)
        Files.createDirectories(target.parentFile!!.toPath())
        Files.copy(File(uri.path!!).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        Tasks.forResult(target)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
