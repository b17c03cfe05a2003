/*
 * Carries one page of Movie results together with page numbers, item range, total and page links.
 */
package com.jalvafen.data.model.movie

/**
 * per_page is a String while the other counts are Int, and every link field is non-null.
 */
data class SearchMovieResponse(
    val current_page: Int,
    val data: List<Movie>,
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
)
