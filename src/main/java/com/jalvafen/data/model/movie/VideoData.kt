/*
 * Describes one video; pictures, description and parent_folder are nullable, so readers must
 * handle their absence.
 */
package com.jalvafen.data.model.movie

import java.io.Serializable

data class VideoData(
    val name: String,
    val uri: String,
    val pictures: Picture?,
    val resource_key: String,
    val description: String?,
    val parent_folder: ParentFolder?
) : Serializable
