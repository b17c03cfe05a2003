/*
 * Lists the outcomes a web request can report: one shared Loading object and one shared Error,
 * plus separate success and error classes for the form and the about page, each carrying its
 * result or throwable.
 */
package com.jalvafen.taptube.ui.web

import com.jalvafen.data.model.AboutModel
import com.jalvafen.data.model.TermAndCondition
import okhttp3.ResponseBody

sealed class WebViewState() {
    object Loading : WebViewState()
    data class TermAndConditionSuccess(val termAndCondition: TermAndCondition) : WebViewState()
    data class Error(val throwable: Throwable) : WebViewState()
    data class formSubmited(val response: ResponseBody) : WebViewState()
    data class formSubmitError(val throwable: Throwable) : WebViewState()
    data class fetctedAbout(val response: AboutModel) : WebViewState()
    data class fetchAboutError(val throwable: Throwable) : WebViewState()
}
