/*
 * Declares the authentication and subscription operations that AuthUseCase implements, each
 * returning an RxJava Single of its response model. Two calling styles are mixed. Methods taking a
 * RequestBody expect the caller to encode the request, while the old-user OTP and unsubscribe
 * methods take transId and msissid strings and leave request building to the implementation.
 */
package com.jalvafen.taptube.usecase.auth

import com.jalvafen.data.model.MessageModel
import com.jalvafen.data.model.XmlResponse
import com.jalvafen.data.model.auth.AuthModel
import com.jalvafen.data.model.auth.HeModel
import com.jalvafen.data.model.auth.OtpValidationModel
import com.jalvafen.data.model.auth.SubscribeModel

import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.Response

interface AuthUseCaseImpl {

    fun getOtpResentForNewUser(body: RequestBody): Single<SubscribeModel>

    fun getMptHeUrl() : Single<HeModel>

    fun getOtpForOldUser(transId: String, msissid: String) : Single<XmlResponse>

    fun resentOtpForOldUser(transId: String, msissid: String): Single<XmlResponse>

    fun verifyOtpForOldUser(transId: String, msissid: String, otp: String): Single<XmlResponse>

    fun otpValidationForNewUser(body: RequestBody): Single<OtpValidationModel>

    fun subscribePlan(body: RequestBody): Single<SubscribeModel>

    fun unsubscribe(transId: String, msissid: String): Single<XmlResponse>

    fun checkMsisdn(body: RequestBody): Single<AuthModel>

    /**
     * Returns the raw okhttp3 Response rather than a parsed model, so the caller inspects status
     * and body itself.
     */
    fun checkDataOrWifiWithHe(): Single<Response>

    fun checkBanlace(body: RequestBody): Single<MessageModel>

    fun checkSubscriber(body: RequestBody): Single<MessageModel>

}
