/*
 * Forwards detail-screen requests to ApiService and passes each result through the shared RxUtils
 * transformer: Single for the favorite and download-URL calls, Observable for play and download
 * links. The favorite calls send the caller's RequestBody unchanged. playVideo and downloadVideo
 * instead build their request from a token and type and add a Basic authorization header.
 */
package com.jalvafen.taptube.ui.detail

import com.jalvafen.data.model.DownloadModel
import com.jalvafen.data.model.MessageModel
import com.jalvafen.data.model.movie.PlayMovieResponse
import com.jalvafen.data.network.getDownloadMovie
import com.jalvafen.data.network.getPlayMovie
import com.jalvafen.data.service.ApiService
import com.jalvafen.taptube.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.Credentials
import okhttp3.RequestBody

class DetailUseCase(private val apiService: ApiService): DetailUseCaseImpl {

    /**
     * Built once per instance from fixed credentials and sent only by playVideo and downloadVideo.
     */
    private val authToken = Credentials.basic("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")

    override fun checkFavorite(body: RequestBody): Single<MessageModel> {
        return apiService.checkFavoriteMovie(body).compose(RxUtils.applySingleAsync())
    }

    override fun addFavorite(body: RequestBody): Single<MessageModel> {
        return apiService.addFavorite(body).compose(RxUtils.applySingleAsync())
    }

    override fun removeFavorite(body: RequestBody, id: String): Single<MessageModel> {
        // The argument order flips here, because ApiService takes the id before the body.
        return apiService.removeFavorite(id, body).compose(RxUtils.applySingleAsync())
    }

    override fun downloadModel(id: String): Single<DownloadModel> {
        return apiService.getDownloadUrl(id).compose(RxUtils.applySingleAsync())
    }

    override fun playVideo(token: String, type: String): Observable<PlayMovieResponse> {
        return apiService.getMovie(authToken, getPlayMovie(token, type)).compose(RxUtils.applyObservableAsync())
    }

    override fun downloadVideo(token: String, type: String): Observable<DownloadModel> {
        return apiService.getDownloadLink(authToken, getDownloadMovie(token, type)).compose(RxUtils.applyObservableAsync())
    }
}
