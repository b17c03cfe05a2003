/*
 * Declares the movie-list and search operations that VideoUseCase implements, each returning an
 * RxJava Observable.
 */
package com.jalvafen.taptube.usecase.video

import com.jalvafen.data.model.movie.MovieData
import com.jalvafen.data.model.movie.SearchMovieResponse

import io.reactivex.Observable

interface VideoUseCaseImpl {

    fun getAllMovie(): Observable<MovieData>

    fun getMovies(folderId: Int): Observable<MovieData>

    fun searchMovie(query: String, page: Int): Observable<SearchMovieResponse>
}
