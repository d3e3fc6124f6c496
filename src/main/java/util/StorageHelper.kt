package util

import android.content.Context
import java.io.File

class StorageHelper {
    /** The file's text, or null when it is missing or unreadable. */
    fun readFileText(path: String): String? = runCatching { File(path).readText() }.getOrNull()

    /**
     * getFilePath only builds the path; it does not create the folder.
     */
    companion object {
        val instance = StorageHelper()

        /** Path of folder [name] in the app's files folder. */
        fun getFilePath(context: Context, name: String): String = File(context.filesDir, name).absolutePath
    }
}
