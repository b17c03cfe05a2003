/*
 * Models the home screen's states as one sealed hierarchy, so a when over HomeViewState can be
 * checked for exhaustiveness. Most fetches come in pairs: a success class holding MovieData or a
 * List<Movie>, and an error class holding the Throwable. Data classes compare by payload, so equal
 * contents mean equal states.
 */
package com.jalvafen.taptube.ui.home

import com.jalvafen.data.model.movie.Movie
import com.jalvafen.data.model.movie.MovieData

sealed class HomeViewState {
    /**
     * A singleton with no payload, so every use is the same instance.
     */
    object Loading : HomeViewState()

    data class FetchedPopularMovie(val video: MovieData): HomeViewState()
    data class FetchedPopularError(val throwable: Throwable): HomeViewState()

    data class FetchedMedia(val media: MovieData): HomeViewState()
    data class FetchedMediaError(val throwable: Throwable): HomeViewState()

    data class FetchedActionMovie(val video: MovieData): HomeViewState()
    data class FetchActionMovieError(val throwable: Throwable): HomeViewState()

    data class FetchedNewMovie(val video: MovieData): HomeViewState()
    data class FetchNewMovieError(val throwable: Throwable): HomeViewState()

    data class FetchedKidMovie(val video: MovieData): HomeViewState()
    data class FetchKidMovieError(val throwable: Throwable): HomeViewState()

    data class FetchedAllMovie(val video: List<Movie>): HomeViewState()
    data class FetchAllMovieError(val throwable: Throwable): HomeViewState()

    /**
     * Folder and search each add two payload-free objects beside their result and error classes,
     * letting an observer tell these states apart by type alone.
     */
    object FetchFolderByMovie : HomeViewState()
    object LoadMoreFolderByMovie : HomeViewState()
    data class FetchedFolderByMovie(val movies: List<Movie>): HomeViewState()
    data class FetchFolderByMovieError(val throwable: Throwable): HomeViewState()

    object FetchSearchMovie : HomeViewState()
    object LoadMoreSearchMovie : HomeViewState()
    data class FetchedSearchMovie(val movies: List<Movie>): HomeViewState()
    data class FetchSearchMovieEror(val throwable: Throwable): HomeViewState()
}
