/*
 * Exposes the web screen's four requests as state events. Each public method starts a use-case
 * Single, turns its outcome into a WebViewState and sets it on one of three fields: terms and FAQ
 * share termStatus, the form uses formStatuds, and about uses aboutStatus.
 */
package com.jalvafen.taptube.ui.web

import androidx.lifecycle.ViewModel
import com.jalvafen.taptube.utils.RxUtils
import com.jalvafen.taptube.utils.SingleLiveEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import okhttp3.RequestBody

/**
 * Each request first emits Loading on its event, then exactly one success or error state;
 * subscriptions are gathered in compositeDisposable and disposed when the view model is cleared.
 */
class WebViewModel(private val useCase: WebViewUseCase) : ViewModel() {
    val termStatus = SingleLiveEvent<WebViewState>()
    val formStatuds = SingleLiveEvent<WebViewState>()
    val aboutStatus = SingleLiveEvent<WebViewState>()
    /**
     * Holds every request subscription. Disposing it in onCleared cancels pending requests, so no
     * state is set after the view model is gone.
     */
    private val compositeDisposable = CompositeDisposable()

    fun getTermAndCondition() {
        termStatus.postValue(WebViewState.Loading)
        useCase.getTermAndCondition()
            .compose(RxUtils.applySingleAsync())
            .map {
                // Both branches set the state as a side effect and return Unit, so the stream
                // itself carries no result.
                termStatus.value =
                    WebViewState.TermAndConditionSuccess(it)
            }
            .onErrorReturn {
                // onErrorReturn turns the failure into a normal Unit value, so the bare
                // subscribe() below never receives an error it has no handler for.
                termStatus.value = WebViewState.Error(it)

            }.subscribe()
            .addTo(compositeDisposable)
    }

    fun getFaq() {
        termStatus.postValue(WebViewState.Loading)
        useCase.getFaq()
            .compose(RxUtils.applySingleAsync())
            .map {
                termStatus.value =
                    WebViewState.TermAndConditionSuccess(it)
            }
            .onErrorReturn {
                termStatus.value = WebViewState.Error(it)

            }.subscribe()
            .addTo(compositeDisposable)
    }

    fun submitFomr(body: RequestBody) {
        formStatuds.postValue(WebViewState.Loading)
        useCase.helpFormSubmit(body)
            .compose(RxUtils.applySingleAsync())
            .map {
                formStatuds.value =
                    WebViewState.formSubmited(it)
            }
            .onErrorReturn {
                formStatuds.value = WebViewState.formSubmitError(it)

            }.subscribe()
            .addTo(compositeDisposable)
    }

    fun getAbout() {
        aboutStatus.postValue(WebViewState.Loading)
        // Unlike the other three methods, this one composes no applySingleAsync here; the use case
        // has already applied it to the Single it returns.
        useCase.getAbout()
            .map {
                aboutStatus.value =
                    WebViewState.fetctedAbout(it)
            }
            .onErrorReturn {
                aboutStatus.value = WebViewState.fetchAboutError(it)

            }.subscribe()
            .addTo(compositeDisposable)
    }

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }
}
