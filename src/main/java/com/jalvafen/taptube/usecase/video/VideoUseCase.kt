/*
 * Fetches movie lists and search results from apiService and passes each Observable through
 * applyObservableAsync, keeping no state of its own.
 */
package com.jalvafen.taptube.usecase.video

import com.jalvafen.data.model.movie.MovieData
import com.jalvafen.data.model.movie.SearchMovieResponse
import com.jalvafen.data.service.ApiService
import com.jalvafen.taptube.utils.RxUtils.applyObservableAsync

import io.reactivex.Observable

class VideoUseCase(private val apiService: ApiService) : VideoUseCaseImpl {

    override fun getAllMovie(): Observable<MovieData> {
        return apiService.getAllMovies().compose(applyObservableAsync())
    }

    /**
     * folderId is passed straight to getMoviesByCategory with no check, so any range rules belong
     * to the server.
     */
    override fun getMovies(folderId: Int): Observable<MovieData> {
        return apiService.getMoviesByCategory(folderId).compose(applyObservableAsync())
    }

    // page is not sent to the server
    override fun searchMovie(query: String, page: Int): Observable<SearchMovieResponse> {
        return apiService.getSearchMovie(query).compose(applyObservableAsync())
    }

}
