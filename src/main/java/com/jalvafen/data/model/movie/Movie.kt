/*
 * Describes one video entry in which every field is nullable, so reads need null checks; media
 * nests its file details.
 */
package com.jalvafen.data.model.movie

import java.io.Serializable

data class Movie(
        val id: Int?,
        val video_id: Long?,
        val category_id: String?,
        val name: String?,
        val media_id: Int?,
        val video_token: String?,
        val created_at: String?,
        val updated_at: String?,
        val description: String?,
        val media: MediaModel?
) : Serializable
