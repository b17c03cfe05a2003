/*
 * Routes each authentication and subscription request to one of two backends and hands back a
 * Single composed with applySingleAsync. Calls that take a prepared RequestBody go straight to
 * apiService and return typed models. The old-user OTP and unsubscribe calls take plain transId
 * and msissid strings, build their request through the data.network helpers, and send it through
 * an XML client. That client is created once in the constructor. Apart from that client and the
 * context, no state is kept between calls.
 */
package com.jalvafen.taptube.usecase.auth

import android.content.Context

import com.jalvafen.data.model.MessageModel
import com.jalvafen.data.model.XmlResponse
import com.jalvafen.data.model.auth.AuthModel
import com.jalvafen.data.model.auth.HeModel
import com.jalvafen.data.model.auth.OtpValidationModel
import com.jalvafen.data.model.auth.SubscribeModel
import com.jalvafen.data.network.getOtp
import com.jalvafen.data.network.resentOtp
import com.jalvafen.data.network.unSubscribeUser
import com.jalvafen.data.network.verifyOtp
import com.jalvafen.data.network.createXmlNetworkClient
import com.jalvafen.data.service.ApiService
import com.jalvafen.data.service.XmlService
import com.jalvafen.taptube.R
import com.jalvafen.taptube.utils.RxUtils.applySingleAsync

import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.Response

class AuthUseCase(
    val apiService: ApiService,
    val context: Context
) : AuthUseCaseImpl {

    /**
     * Built once, from the same context, when the instance is constructed, and reused by all four
     * XML calls: getOtpForOldUser, verifyOtpForOldUser, resentOtpForOldUser and unsubscribe.
     */
    private val xmlService = createXmlNetworkClient(context).create(XmlService::class.java)

    //get mpt HE url
    override fun getMptHeUrl(): Single<HeModel> {
        return apiService.getHeUrl().compose(applySingleAsync())
    }

    //check msisdn
    override fun checkMsisdn(body: RequestBody): Single<AuthModel> {
        // Like the other RequestBody methods, the body is forwarded untouched. Nothing here reads
        // or checks its fields, so encoding it correctly is the caller's job.
        return apiService.checkMsisdn(body).compose(applySingleAsync())
    }

    //get otp for old user
    override fun getOtpForOldUser(
        transId: String,
        msissid: String)
            : Single<XmlResponse> {
        // getOtp receives transId first and msissid second. The other XML helpers below take
        // msissid first, so match each argument order to its own helper when editing.
        return xmlService.getOtpForOldUser(getOtp(transId, msissid))
            .compose(applySingleAsync())
    }

    //resend otp for new user
    override fun getOtpResentForNewUser(body: RequestBody): Single<SubscribeModel> {
        return apiService.getOtpResentForNewUser(body).compose(applySingleAsync())
    }

    //otp verify for new user
    override fun otpValidationForNewUser(body: RequestBody): Single<OtpValidationModel> {
        return apiService.otpValidationForNewUser(body).compose(applySingleAsync())
    }

    //verify otp for old user
    override fun verifyOtpForOldUser(
        transId: String,
        msissid: String,
        otp: String
    )
            : Single<XmlResponse> {
        // The helper receives msissid, transId and otp in that order, which differs from this
        // method's parameter order.
        return xmlService.verifyOtpForOldUser(
            verifyOtp(
                msissid,
                transId,
                otp
            )
        ).compose(applySingleAsync())
    }

    //resend otp for old user
    override fun resentOtpForOldUser(transId: String, msissid: String): Single<XmlResponse> {
        // resentOtp also takes msissid before transId, the reverse of this method's parameters.
        return xmlService.resentOtpForOldUser(
            resentOtp(
                msissid,
                transId
            )
        ).compose(applySingleAsync())
    }

    //subscribe plan
    override fun subscribePlan(body: RequestBody): Single<SubscribeModel> {
        return apiService.subscribe(body).compose(applySingleAsync())
    }

    //unsubscribe
    override fun unsubscribe(transId: String, msissid: String): Single<XmlResponse> {

        // unSubscribeUser takes msissid before transId, as verifyOtp and resentOtp do.
        return xmlService.unsubscribe(unSubscribeUser(msissid, transId))
            .compose(applySingleAsync())
    }

    //check data or wifi state
    override fun checkDataOrWifiWithHe(): Single<Response> {
        // The partner's gateway url and account are a setting, so nothing from the caller is sent with it.
        return apiService.checkDataOrWifiWithHe(context.getString(R.string.he_check_url)).compose(applySingleAsync())
    }

    /**
     * The override keeps the interface spelling checkBanlace, but it forwards to
     * apiService.checkBalance. Callers must use the misspelled name.
     */
    override fun checkBanlace(body: RequestBody): Single<MessageModel> {
        return apiService.checkBalance(body).compose(applySingleAsync())
    }

    /**
     * Returns the same MessageModel type as checkBanlace, so a caller tells the two results apart
     * only by which method it invoked.
     */
    override fun checkSubscriber(body: RequestBody): Single<MessageModel> {
        return apiService.checkSubscriber(body).compose(applySingleAsync())
    }
}
