/*
 * Serializable record of one download: id, url, name, poster and creation date.
 */
package com.jalvafen.taptube.ui.download

import java.io.Serializable
import java.util.Date

data class DownloadItem (
    val id: String,
    val url: String,
    val name:String,
    val poster:String,
    val createdAt: Date
): Serializable
