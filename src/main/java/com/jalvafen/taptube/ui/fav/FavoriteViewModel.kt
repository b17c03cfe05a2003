/*
 * Loads the favorite movies for the stored phone number and publishes the outcome as
 * FavoriteViewState events. getAllFavorite posts Loading first and later sets exactly one result
 * or error state. The subscription is tracked and disposed when the ViewModel is cleared.
 */
package com.jalvafen.taptube.ui.fav

import android.content.Context

import androidx.lifecycle.ViewModel

import com.jalvafen.taptube.R
import com.jalvafen.taptube.utils.SharePref
import com.jalvafen.taptube.utils.SingleLiveEvent

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import timber.log.Timber

class FavoriteViewModel(
        private val context: Context,
        private val useCase: FavoriteUseCase,
        private val sharePref: SharePref) : ViewModel() {
    private val compositeDisposable = CompositeDisposable()
    val favoriteStatus = SingleLiveEvent<FavoriteViewState>()

    fun getAllFavorite() {
        favoriteStatus.postValue(FavoriteViewState.Loading)
        useCase.getAllFavoriteModel(sharePref.phoneNumber.toString())
                .map { data ->
                    if (data.isEmpty()) {
                        // An empty list is reported as an error state with the empty-favorite
                        // message, not as FetchedFavorite.
                        favoriteStatus.value = FavoriteViewState.FetctFavoriteError(Throwable(context.getString(R.string.lb_empty_favorite_error)))
                    } else {
                        favoriteStatus.value = FavoriteViewState.FetchedFavorite(data)
                    }
                }.onErrorReturn {
                    Timber.d("Favorite Video Error $it")
                    // Any upstream error is logged and replaced by a generic unknown-error state,
                    // so the stream completes instead of failing.
                    favoriteStatus.value = FavoriteViewState.FetctFavoriteError(Throwable(context.getString(R.string.lb_unknown_error)))
                }.subscribe().addTo(compositeDisposable)
    }

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }
}
