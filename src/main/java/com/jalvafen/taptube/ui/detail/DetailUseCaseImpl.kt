/*
 * Declares the detail screen's data operations, which DetailUseCase implements. Favorite check,
 * add and remove each return one MessageModel, play and download links come as Observables built
 * from a token and type, and downloadModel takes an id.
 */
package com.jalvafen.taptube.ui.detail

import com.jalvafen.data.model.DownloadModel
import com.jalvafen.data.model.MessageModel
import com.jalvafen.data.model.movie.PlayMovieResponse

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.RequestBody

interface DetailUseCaseImpl {

    fun checkFavorite(body: RequestBody): Single<MessageModel>

    fun addFavorite(body: RequestBody): Single<MessageModel>

    fun removeFavorite(body: RequestBody, id: String): Single<MessageModel>

    fun playVideo(token: String, type: String): Observable<PlayMovieResponse>

    fun downloadVideo(token: String, type: String): Observable<DownloadModel>

    fun downloadModel(id: String): Single<DownloadModel>
}
