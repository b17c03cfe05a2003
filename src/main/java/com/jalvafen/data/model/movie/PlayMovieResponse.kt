/*
 * Pairs a status string with an html string; unlike Picture, it does not implement Serializable.
 */
package com.jalvafen.data.model.movie

data class PlayMovieResponse(
    val status: String,
    val html: String,
)
