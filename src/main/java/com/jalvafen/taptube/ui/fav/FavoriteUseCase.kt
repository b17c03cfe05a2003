/*
 * Fetches the favorite movies for the given msissid from ApiService and runs the resulting Single
 * through the shared RxUtils async transformer.
 */
package com.jalvafen.taptube.ui.fav

import com.jalvafen.data.model.movie.Movie
import com.jalvafen.data.service.ApiService
import com.jalvafen.taptube.utils.RxUtils

import io.reactivex.Single

class FavoriteUseCase(private val apiService: ApiService) : FavoriteUseCaseImpl {
    override fun getAllFavoriteModel(msissid: String): Single<List<Movie>> {
        return apiService.getFavoriteMovie(msissid).compose(RxUtils.applySingleAsync())
    }
}
