/*
 * Contract that yields the favorite movie list for a msissid as a Single.
 */
package com.jalvafen.taptube.ui.fav

import com.jalvafen.data.model.movie.Movie

import io.reactivex.Single

interface FavoriteUseCaseImpl {
    fun getAllFavoriteModel(msissid: String): Single<List<Movie>>
}
