package com.jalvafen.taptube.utils

import android.content.Context
import com.jalvafen.taptube.R
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File

object Utils {
    data class Category(val id: Int, val name: String)

    fun getBody(json: JSONObject): RequestBody =
        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

    /**
     * The home category row; HomeFragment opens 2 favorite, 3 kid, 4 downloads, 5 about.
     */
    fun getCategories(context: Context) = listOf(
        Category(2, context.getString(R.string.lbFavoriteVideo)),
        Category(3, context.getString(R.string.lb_kid)),
        Category(4, context.getString(R.string.lb_download_mangaer)),
        Category(5, context.getString(R.string.lb_about))
    )

    /**
     * Downloads are kept here, one folder per movie id.
     */
    fun getBaseDir(context: Context): File = File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads")
}
