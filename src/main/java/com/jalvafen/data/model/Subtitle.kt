/*
 * Serializable url and type pair, the element type of DownloadModel's subtitles.
 */
package com.jalvafen.data.model

import java.io.Serializable

data class Subtitle (val url:String ,
                val type:String ):Serializable
