/*
 * Describes one picture variant by its width, height and two link strings.
 */
package com.jalvafen.data.model.movie

import java.io.Serializable

data class PictureSize(
    val width: Int,
    val height: Int,
    val link: String,
    val link_with_play_button: String,
) : Serializable
