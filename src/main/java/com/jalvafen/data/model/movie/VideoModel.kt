/*
 * Wraps a list of VideoData and stays Serializable, like its elements.
 */
package com.jalvafen.data.model.movie

import java.io.Serializable

data class VideoModel(val data: List<VideoData>) : Serializable
