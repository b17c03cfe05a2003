/*
 * Serializable value with status, link and a subtitle list that may be null.
 */
package com.jalvafen.data.model

import java.io.Serializable

data class DownloadModel(val status:String,
                         val link:String,
                         val subtitles:List<Subtitle>?):Serializable
