/*
 * Holds one picture's uri, an active flag and its list of size variants.
 */
package com.jalvafen.data.model.movie

import java.io.Serializable

data class Picture(
    val uri: String,
    val active: Boolean,
    val sizes: List<PictureSize>
) : Serializable
