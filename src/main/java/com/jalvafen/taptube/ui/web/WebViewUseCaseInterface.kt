/*
 * Declares the four Single-returning calls the web view model depends on; FAQ uses the same
 * TermAndCondition model as the terms call.
 */
package com.jalvafen.taptube.ui.web

import com.jalvafen.data.model.AboutModel
import com.jalvafen.data.model.TermAndCondition
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody

interface WebViewUseCaseInterface {
    fun getTermAndCondition(): Single<TermAndCondition>
    fun getFaq(): Single<TermAndCondition>
    fun helpFormSubmit(body: RequestBody): Single<ResponseBody>
    fun getAbout(): Single<AboutModel>
}
