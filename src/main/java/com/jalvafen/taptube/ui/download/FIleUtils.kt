/*
 * Removes what a download left on disk: the id is read from JSON extra info, and everything inside
 * that folder under the app's base directory is deleted depth-first.
 */
package com.jalvafen.taptube.ui.download

import android.content.Context

import com.jalvafen.taptube.utils.Utils
import com.google.gson.Gson

import java.io.File

class FIleUtils(val context: Context) {

    fun deleteFile(extraInfo: String) {
        // An empty string skips parsing, so nothing is deleted.
        if (extraInfo != "") {
            val downloadItemExtra = Gson().fromJson(extraInfo, DownloadItem::class.java)
            val fileOrDirectory = File(Utils.getBaseDir(context), downloadItemExtra.id)
            // Only the folder's contents are removed; the folder itself stays.
            if (fileOrDirectory.isDirectory){
                if(fileOrDirectory.listFiles()!=null)
                    fileOrDirectory.listFiles().forEach {
                        deleteRecursive(it)
                    }

            }
        }
    }

    /**
     * Children go first because deleting a directory fails while it still has entries.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles()) {
                deleteRecursive(child)
            }
        fileOrDirectory.delete()
    }

}
