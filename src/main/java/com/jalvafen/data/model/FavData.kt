/*
 * Serializable record of one favorite video, pairing numeric ids with string fields.
 */
package com.jalvafen.data.model

import java.io.Serializable

/**
 * video_id is a String while id and subscriber_id are Int.
 */
data class FavData( val id:Int,
                    val subscriber_id:Int,
                    val video_id:String,
                    val video_name:String,
                    val video_uri:String,
                    val video_description:String,
                    val video_pictures:String,
                    val video_category:String):Serializable
