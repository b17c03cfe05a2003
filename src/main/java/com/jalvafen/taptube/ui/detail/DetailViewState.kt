/*
 * Sealed set of detail-screen states: a loading marker, favourite check and add results, a
 * download model or its error message, and a movie playback response or its failure.
 */
package com.jalvafen.taptube.ui.detail

import com.jalvafen.data.model.DownloadModel
import com.jalvafen.data.model.movie.PlayMovieResponse

sealed class DetailViewState {
    object Loading : DetailViewState()


    data class checkFavoriteMovie(val isFavorited: Boolean):DetailViewState()
    data class addFavorited(val isadded: Boolean):DetailViewState()
    data class downloadModelSuccess(val downloadModel: DownloadModel): DetailViewState()
    data class downloadModelError(val error: String): DetailViewState()
    data class PlayMovie(val movie: PlayMovieResponse): DetailViewState()
    data class PlayMovieError(val throwable: Throwable) : DetailViewState()
}
