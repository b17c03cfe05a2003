/*
 * Turns DetailUseCase results into view states on four event holders for the detail screen. Each
 * call subscribes once, publishes Loading or a result, and converts any failure into a state with
 * onErrorReturn, so the bare subscribe() never receives an error. Adding and removing favorites
 * share addFavStatus, whose Boolean means whether the movie is now a favorite. All subscriptions
 * are held in one CompositeDisposable that onCleared disposes.
 */
package com.jalvafen.taptube.ui.detail

import androidx.lifecycle.ViewModel

import com.jalvafen.taptube.utils.SharePref
import com.jalvafen.taptube.utils.SingleLiveEvent

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import okhttp3.RequestBody

class DetailViewModel(
    private val useCase: DetailUseCase,
    private val sharePref: SharePref
): ViewModel() {
    val checkFavStatus = SingleLiveEvent<DetailViewState>()
    val addFavStatus = SingleLiveEvent<DetailViewState>()
    val downloadModelStatus = SingleLiveEvent<DetailViewState>()
    val playVideoStatus = SingleLiveEvent<DetailViewState>()
    /**
     * Holds every subscription started below, disposed when the view model is cleared.
     */
    private val compositeDisposable = CompositeDisposable()

    fun checkFavoriteMovie(body: RequestBody) {
        checkFavStatus.postValue(DetailViewState.Loading)
        useCase.checkFavorite(body)
            .map {
                // The map result is Unit, so the stream exists only for this side effect. A failed
                // or unreachable check reads as not a favorite.
                checkFavStatus.value = DetailViewState.checkFavoriteMovie(it.status)
            }
            .onErrorReturn {
                checkFavStatus.value = DetailViewState.checkFavoriteMovie(false)
            }
            .subscribe()
            .addTo(compositeDisposable)
    }

    fun addFavorite(body: RequestBody) {
        addFavStatus.postValue(DetailViewState.Loading)
        useCase.addFavorite(body)
            .map {
                addFavStatus.value = DetailViewState.addFavorited(it.status)
            }
            .onErrorReturn {
                addFavStatus.value = DetailViewState.addFavorited(false)
            }
            .subscribe()
            .addTo(compositeDisposable)
    }

    fun removeFavorite(body: RequestBody, id: String) {
        addFavStatus.postValue(DetailViewState.Loading)
        useCase.removeFavorite(body, id)
            .map {
                // A successful removal publishes addFavorited(false); a false status leaves the
                // movie a favorite.
                if (it.status) {
                    addFavStatus.value = DetailViewState.addFavorited(it.status.not())
                } else {
                    addFavStatus.value = DetailViewState.addFavorited(true)
                }
            }
            .onErrorReturn {
                // A failed removal request publishes the same addFavorited(false) as a successful
                // one.
                addFavStatus.value = DetailViewState.addFavorited(false)
            }
            .subscribe()
            .addTo(compositeDisposable)
    }

    fun downloadVideo(movieToken: String, type: String) {
        // distinctUntilChanged skips a DownloadModel equal to the previous emission, so a repeat
        // does not re-publish.
        useCase.downloadVideo(movieToken, type).distinctUntilChanged()
            .map {
                // Both conditions are needed: a status of "success" with a null link, or any other
                // status, publishes the retry message.
                if (it.status == "success" && it.link != null) {
                    downloadModelStatus.value = DetailViewState.downloadModelSuccess(it)
                } else {
                    downloadModelStatus.value = DetailViewState.downloadModelError("Request Fail for Generate Download Link. Please try again")
                }
            }.onErrorReturn {
                downloadModelStatus.value = DetailViewState.downloadModelError("Request Fail for Generate Download Link. Please try again")
            }.subscribe().addTo(compositeDisposable)
    }

    fun playVideo(movieToken: String, type: String) {
        useCase.playVideo(movieToken, type).distinctUntilChanged()
            .map {
                playVideoStatus.value = DetailViewState.PlayMovie(it)
            }.onErrorReturn {
                // The Throwable itself is handed to the view state for the screen to read.
                playVideoStatus.value = DetailViewState.PlayMovieError(it)
            }.subscribe().addTo(compositeDisposable)
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing cancels any request still running, so no late result writes to a cleared view
        // model.
        compositeDisposable.dispose()
    }
}
