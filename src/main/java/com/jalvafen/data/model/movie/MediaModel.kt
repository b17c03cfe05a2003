/*
 * Holds one stored file's metadata; only file_name and file_path may be null, and every other
 * field is required.
 */
package com.jalvafen.data.model.movie

import java.io.Serializable

data class MediaModel(
        val id: Int,
        val file_name: String?,
        val file_path: String?,
        val file_type: String,
        val file_size: String,
        val file_caption: String,
        val created_at: String,
        val updated_at: String
) : Serializable
