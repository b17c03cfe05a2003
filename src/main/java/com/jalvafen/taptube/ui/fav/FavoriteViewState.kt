/*
 * Sealed set of favorite screen states: Loading, fetch results, and success and error pairs for
 * two further favorite operations, carrying an untyped result or a Throwable.
 */
package com.jalvafen.taptube.ui.fav

import com.jalvafen.data.model.movie.Movie

sealed class FavoriteViewState {
    object Loading : FavoriteViewState()

    data class FetchedFavorite(val favoriteModel: List<Movie>) : FavoriteViewState()
    data class FetctFavoriteError(val throwable: Throwable) : FavoriteViewState()

    data class SuccessFavorite(val result: Any) : FavoriteViewState()
    data class ErrorFavorite(val throwable: Throwable) : FavoriteViewState()

    data class SuccessRemoveFavorite(val result: Any) : FavoriteViewState()
    data class ErrorRemoveFavorite(val throwable: Throwable) : FavoriteViewState()
}
