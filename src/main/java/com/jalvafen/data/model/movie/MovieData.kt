/*
 * Groups a named collection with the non-null list of Movie entries it contains.
 */
package com.jalvafen.data.model.movie

import java.io.Serializable

data class MovieData(
        val id: Int,
        val name: String,
        val created_at: String,
        val updated_at: String,
        val video: List<Movie>
) : Serializable
