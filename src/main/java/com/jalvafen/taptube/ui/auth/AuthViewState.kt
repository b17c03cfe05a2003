/*
 * Lists the outcomes an auth flow can report as a sealed hierarchy, so a `when` expression over it
 * can be exhaustive without an else branch. States with no data are singleton objects, while
 * results and failures are data classes that carry a model, XmlResponse or Throwable and get value
 * equality.
 */
package com.jalvafen.taptube.ui.auth

import com.jalvafen.data.model.XmlResponse
import com.jalvafen.data.model.auth.AuthModel
import com.jalvafen.data.model.auth.HeModel
import com.jalvafen.data.model.auth.OtpValidationModel
import com.jalvafen.data.model.auth.SubscribeModel

sealed class AuthViewState {
    /**
     * A singleton with no payload, so every Loading emission is the same instance.
     */
    object Loading : AuthViewState()
    data class CheckMsidnResponse(val authModel: AuthModel) : AuthViewState()
    /**
     * Failures carry the raw Throwable, not a message, so whoever observes the state must turn it
     * into text.
     */
    data class CheckMsidnError(val error: Throwable) : AuthViewState()
    data class SubscribeSuccess(val subscribeModel: SubscribeModel) : AuthViewState()
    data class SubscribeError(val error: Throwable) : AuthViewState()
    data class OtpValidationSuccess(val model: OtpValidationModel) : AuthViewState()
    data class OtpValidationError(val error: Throwable) : AuthViewState()
    data class HeSuccess(val model: HeModel) : AuthViewState()
    data class HeEror(val error: Throwable) : AuthViewState()
    data class OtpResentForNewUserSuccess(val it: SubscribeModel) : AuthViewState()
    data class OtpResentForNewUserError(val it: Throwable): AuthViewState()
    object getOtpForOldUser: AuthViewState()
    data class getOtpForOldUserSuccess(val any: XmlResponse) : AuthViewState()
    data class getOtpForOldUserError(val throwable: Throwable): AuthViewState()
    object otpVerifyForOldUser : AuthViewState()
    data class otpVerifyForOldUserSuccess(val any: XmlResponse) : AuthViewState()
    data class otpVerifyForOldUserErrror(val throwable: Throwable): AuthViewState()
    data class otpResentedForOldUser(val any: XmlResponse): AuthViewState()
    data class otpResentedForOldUserError(val throwable: Throwable): AuthViewState()
    object unSubscribed: AuthViewState()
    data class unSubscribedError(val error: Throwable): AuthViewState()
    /**
     * All three balance states are objects, so a balance outcome carries no amount or error
     * detail.
     */
    object checkBalance: AuthViewState()
    object checkBalanceSuccess: AuthViewState()
    object checkBalanceError: AuthViewState()
    /**
     * Carries the subscription flag as a plain Boolean rather than a model.
     */
    data class subscriberStatus(val isSubscriber: Boolean): AuthViewState()
}
