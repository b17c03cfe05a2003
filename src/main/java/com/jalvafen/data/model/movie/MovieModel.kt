/*
 * Wraps one page of a paged result: data carries the MovieData groups, and the other fields hold
 * page numbers and page links.
 */
package com.jalvafen.data.model.movie

import java.io.Serializable

/**
 * per_page is a String, while the other counts are Int.
 */
data class MovieModel(
        val current_page: Int,
        val data: List<MovieData>,
        val first_page_url: String,
        val from: Int,
        val last_page: Int,
        val last_page_url: String,
        val next_page_url: String,
        val path: String,
        val per_page: String,
        val prev_page_url: String,
        val to: Int,
        val total: Int
) : Serializable
