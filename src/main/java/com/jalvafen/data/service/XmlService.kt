/*
 * Declares the gateway's POST endpoints. Each takes a raw body, such as the cgRequest XML that
 * NetworkClient builds, and its reply is parsed into XmlResponse, which needs a client from
 * createXmlNetworkClient.
 */
package com.jalvafen.data.service

import com.jalvafen.data.model.XmlResponse
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The carrier's XML gateway: OTP for subscribed numbers and unsubscribe.
 */
interface XmlService {

    @POST("cg/otp/get")
    fun getOtpForOldUser(@Body body: RequestBody): Single<XmlResponse>

    @POST("cg/otp/verify")
    fun verifyOtpForOldUser(@Body body: RequestBody): Single<XmlResponse>

    @POST("cg/otp/resend")
    fun resentOtpForOldUser(@Body body: RequestBody): Single<XmlResponse>

    @POST("cg/unsubscribe")
    fun unsubscribe(@Body body: RequestBody): Single<XmlResponse>
}
