/*
 * Implements WebViewUseCaseInterface by passing each call to ApiService and composing
 * RxUtils.applySingleAsync onto the returned Single.
 */
package com.jalvafen.taptube.ui.web

import com.jalvafen.data.model.AboutModel
import com.jalvafen.data.service.ApiService
import com.jalvafen.taptube.utils.RxUtils
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody

class WebViewUseCase(private val apiService: ApiService) : WebViewUseCaseInterface {
    /**
     * Expression bodies take their return type from ApiService, which must stay
     * Single<TermAndCondition> to satisfy the interface.
     */
    override fun getTermAndCondition() =
        apiService.getTermAndCondition().compose(RxUtils.applySingleAsync())

    override fun getFaq() =
        apiService.getFaq().compose(RxUtils.applySingleAsync())

    override fun helpFormSubmit(body: RequestBody): Single<ResponseBody> {
        return apiService.helpFormSubmit(body).compose(RxUtils.applySingleAsync())

    }

    override fun getAbout(): Single<AboutModel> {
        return apiService.getAbout().compose(RxUtils.applySingleAsync())

    }

}
