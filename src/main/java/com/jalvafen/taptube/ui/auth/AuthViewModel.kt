/*
 * Runs the sign-in and subscription requests for the auth screens and reports each outcome as an
 * AuthViewState on a SingleLiveEvent stream that the UI observes. New-user input arrives through
 * PublishSubjects that are debounced for one second before they call a private handler. Old-user,
 * unsubscribe, balance and subscriber calls are plain public methods. Every handler marks its
 * stream as loading, calls AuthUseCase, and turns a response or failure into a state with map and
 * onErrorReturn. All chains go into one CompositeDisposable, which is disposed when the view model
 * is cleared.
 */
package com.jalvafen.taptube.ui.auth

import android.content.Context

import androidx.lifecycle.ViewModel

import com.jalvafen.taptube.R
import com.jalvafen.taptube.usecase.auth.AuthUseCase
import com.jalvafen.taptube.utils.ErrorHandling
import com.jalvafen.taptube.utils.RxUtils
import com.jalvafen.taptube.utils.SharePref
import com.jalvafen.taptube.utils.SingleLiveEvent
import com.jalvafen.taptube.utils.fromHtml

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import okhttp3.RequestBody

import timber.log.Timber

/**
 * The context is used only to load localized error strings. sharePref supplies the stored phone
 * number for unsubscribe.
 */
class AuthViewModel(
    private val useCase: AuthUseCase,
    private val errorHandling: ErrorHandling,
    private val context: Context,
    private val sharePref: SharePref,
) : ViewModel() {

    private val TAG = "AuthViewModel"

    /**
     * Each request family has its own stream, so a screen observes only the results it cares
     * about. A request usually emits a loading state first and then exactly one result state.
     */
    val msisdnStatus = SingleLiveEvent<AuthViewState>()
    val subscribeStatus = SingleLiveEvent<AuthViewState>()
    val otpValidationForNewUserStatus = SingleLiveEvent<AuthViewState>()
    val heStatus = SingleLiveEvent<AuthViewState>()


    /**
     * These subjects are inputs. Callers push request bodies with onNext, and the subscriptions
     * set up in init turn them into requests.
     */
    val checkMsisdnSubject: PublishSubject<RequestBody> = PublishSubject.create()
    val subscribeSubject: PublishSubject<RequestBody> = PublishSubject.create()
    val otpResentForNewUser: PublishSubject<RequestBody> = PublishSubject.create()
    val otpResentForNewUserStatus = SingleLiveEvent<AuthViewState>()
    /**
     * The emitted value is ignored; any emission only triggers heFetch after the debounce.
     */
    val heSubject: PublishSubject<Any> = PublishSubject.create()
    val otpValidationForNewUserSubject: PublishSubject<RequestBody> = PublishSubject.create()

    //old user
    val getOtpForOldUserStatus = SingleLiveEvent<AuthViewState>()
    val otpVerifyForOldUserStatus = SingleLiveEvent<AuthViewState>()
    val otpResentForOldUserStatus = SingleLiveEvent<AuthViewState>()
    val unSubscribeStatus = SingleLiveEvent<AuthViewState>()
    val checkBalanceStatus = SingleLiveEvent<AuthViewState>()
    val checkSubscriberStatus = SingleLiveEvent<AuthViewState>()

    /**
     * Every subject subscription and request chain is collected here, and all are disposed
     * together when the view model is cleared.
     */
    private val compositeDisposable = CompositeDisposable()


    init {
        // Debounce keeps only the last item that is followed by one second of silence. For
        // example, taps at 0 ms and 400 ms produce a single request with the 400 ms body, at about
        // 1400 ms. Repeated taps therefore send no duplicate requests.
        checkMsisdnSubject.debounce(1, TimeUnit.SECONDS).compose(RxUtils.applyObservableAsync())
            .subscribe { requestBody ->
                checkMsisdn(requestBody)
            }
            .addTo(compositeDisposable)

        subscribeSubject.debounce(1, TimeUnit.SECONDS).compose(RxUtils.applyObservableAsync())
            .subscribe { requestBody ->
                subscribePlan(requestBody)
            }
            .addTo(compositeDisposable)

        otpValidationForNewUserSubject.debounce(1, TimeUnit.SECONDS).compose(RxUtils.applyObservableAsync())
            .subscribe { requestBody ->
                otpValidationForNewUser(requestBody)
            }
            .addTo(compositeDisposable)

        heSubject.debounce(1, TimeUnit.SECONDS).compose(RxUtils.applyObservableAsync())
            .subscribe { heFetch() }
            .addTo(compositeDisposable)

        otpResentForNewUser.debounce(1, TimeUnit.SECONDS).compose(RxUtils.applyObservableAsync())
            .subscribe { requestBody ->
                otpResentForNewUser(requestBody)
            }
            .addTo(compositeDisposable)

    }

    /**
     * This runs once the otpResentForNewUser subject has debounced. The resend result is published
     * on its own stream, separate from validation.
     */
    private fun otpResentForNewUser(requestBody: RequestBody) {
        otpResentForNewUserStatus.postValue(AuthViewState.Loading)
        useCase.getOtpResentForNewUser(requestBody)
            .map {
                Timber.d("$TAG OTP Resent  Success $it")
                // The result of map is Unit. The block exists only to publish the response as a
                // success state.
                otpResentForNewUserStatus.value =
                    AuthViewState.OtpResentForNewUserSuccess(it)
            }
            .onErrorReturn {
                // The raw throwable is passed on unchanged. Because onErrorReturn swallows the
                // failure, the bare subscribe() below never receives an error.
                Timber.d("$TAG OTP Resent  ERROR $it")
                otpResentForNewUserStatus.value =
                    AuthViewState.OtpResentForNewUserError(
                        (it)
                    )
            }
            .subscribe()
            .addTo(compositeDisposable)

    }

    /**
     * This is public, so callers may also invoke it directly and skip the heSubject debounce.
     */
    fun heFetch() {
        subscribeStatus.postValue(AuthViewState.Loading)
        useCase.getMptHeUrl().map {
            Timber.d("HE Success")
            heStatus.value = AuthViewState.HeSuccess(it)
        }.onErrorReturn {
            Timber.d("$TAG get HE  ERROR $it")
            heStatus.value = AuthViewState.HeEror(it)
        }.subscribe().addTo(compositeDisposable)
    }

    private fun checkMsisdn(requestBody: RequestBody) {
        subscribeStatus.postValue(AuthViewState.Loading)

        // Only this handler runs failures through errorHandling.errorHandler before publishing
        // them. The other handlers forward the throwable as is.
        useCase.checkMsisdn(requestBody).map {
            msisdnStatus.value = AuthViewState.CheckMsidnResponse(it)
        }.onErrorReturn {
            Timber.d("$TAG Check MSISDN ERROR $it")
            msisdnStatus.value = AuthViewState.CheckMsidnError(errorHandling.errorHandler(it))
        }.subscribe().addTo(compositeDisposable)

    }


    /**
     * This is public and is also called from the debounced subscribeSubject. Unlike most handlers,
     * it publishes its results inside map with postValue.
     */
    fun subscribePlan(body: RequestBody) {
        subscribeStatus.postValue(AuthViewState.Loading)
        useCase.subscribePlan(body).map {
            Timber.d("OTP requested and subscribed $it")

            // A response without a transId counts as a failure even when the call itself
            // succeeded. In that case a localized retry message is shown instead of any server
            // text.
            if (it.transId != null) {
                subscribeStatus.postValue(AuthViewState.SubscribeSuccess(it))
            } else {
                subscribeStatus.postValue(
                    AuthViewState.SubscribeError(
                        Throwable(
                            context.getString(
                                R.string.lb_error_again_retry
                            ).fromHtml().toString()
                        )
                    )
                )
            }
        }.onErrorReturn {
            Timber.d("$TAG  subscribe ERROR $it")
            subscribeStatus.value = AuthViewState.SubscribeError(it)

        }.subscribe().addTo(compositeDisposable)
    }

    /**
     * This is reached only through the debounced otpValidationForNewUserSubject.
     */
    private fun otpValidationForNewUser(requestBody: RequestBody) {
        otpValidationForNewUserStatus.postValue(AuthViewState.Loading)
        useCase.otpValidationForNewUser(requestBody).map {

            Timber.d("OTP verification  $it")
            // A false status in the body becomes an error that carries the server's message.
            // Transport failures go through onErrorReturn instead.
            if (it.status) otpValidationForNewUserStatus.value =
                AuthViewState.OtpValidationSuccess(it) else {
                otpValidationForNewUserStatus.value =
                    AuthViewState.OtpValidationError(Throwable((it.message)))
            }
        }.onErrorReturn {
            otpValidationForNewUserStatus.value =
                AuthViewState.OtpValidationError(it)

            Timber.d("$TAG OTP verification  error $it")

        }.subscribe().addTo(compositeDisposable)
    }

    //old User
    fun getOtpForOldUser(transId: String, msissid: String) {
        // The loading marker here is the dedicated getOtpForOldUser state rather than Loading.
        getOtpForOldUserStatus.postValue(AuthViewState.getOtpForOldUser)
        useCase.getOtpForOldUser(transId, msissid).map {
            Timber.d("GetOtp Response $it")
            // Only error_code 0 counts as success; 536 and 506 share one localized message and are
            // published on otpResentForOldUserStatus, while all other codes use the server's
            // errorDesc on getOtpForOldUserStatus.
            if (it.error_code == 0) {
                getOtpForOldUserStatus.value = AuthViewState.getOtpForOldUserSuccess(it)
            }
            else if(it.error_code == 536){
                otpResentForOldUserStatus.value = AuthViewState.otpResentedForOldUserError(
                    Throwable(context.getString(
                        R.string.lb_already_send_otpError).fromHtml().toString()))
            }
            else if(it.error_code == 506){
                otpResentForOldUserStatus.value = AuthViewState.otpResentedForOldUserError(
                    Throwable(context.getString(
                        R.string.lb_already_send_otpError).fromHtml().toString()))
            }
            else {
                getOtpForOldUserStatus.value = AuthViewState.getOtpForOldUserError(Throwable(it.errorDesc))
            }
        }.onErrorReturn {
            Timber.d("Error Response Get Otp ${it.localizedMessage}")
            // Any failure of the request itself, as opposed to a non-zero error_code, is reported
            // on getOtpForOldUserStatus.
            getOtpForOldUserStatus.value = AuthViewState.getOtpForOldUserError(it)
        }.subscribe().addTo(compositeDisposable)
    }
    fun otpResentForOldUser(transId: String, msissid: String){
        // This posts the same getOtpForOldUser loading state as the initial request. Every
        // outcome, whether success or error, stays on otpResentForOldUserStatus.
        otpResentForOldUserStatus.postValue(AuthViewState.getOtpForOldUser)
        useCase.resentOtpForOldUser(transId,msissid).map {
            Timber.d("otpResented Response $it")
            // Code 0 is success. Codes 536 and 606 each map to a fixed localized string, and any
            // other code shows the server's errorDesc.
            if (it.error_code == 0) {
                otpResentForOldUserStatus.value = AuthViewState.otpResentedForOldUser(it)
            }
            else if(it.error_code == 536){
                otpResentForOldUserStatus.value = AuthViewState.otpResentedForOldUserError(
                    Throwable(context.getString(
                    R.string.lb_already_send_otpError).fromHtml().toString()))
            }
            else if(it.error_code == 606){
                otpResentForOldUserStatus.value = AuthViewState.otpResentedForOldUserError(
                    Throwable(context.getString(R.string.lb_code_is_already_activated).fromHtml().toString()))
            }
            else {
                otpResentForOldUserStatus.value = AuthViewState.otpResentedForOldUserError(Throwable(it.errorDesc))
            }
        }.onErrorReturn {
            otpResentForOldUserStatus.value = AuthViewState.otpResentedForOldUserError(it)
        }.subscribe().addTo(compositeDisposable)
    }

    fun verifyOtpForOldUser(transId: String,msissid: String, otpCode: String){
        // All verify outcomes go to otpVerifyForOldUserStatus, after the otpVerifyForOldUser
        // loading marker.
        otpVerifyForOldUserStatus.postValue(AuthViewState.otpVerifyForOldUser)
        useCase.verifyOtpForOldUser(transId,msissid,otpCode).map {
            Timber.d("GetOtp Response $it")
            // Codes 609 and 504 both show the wrong-code string, 503 shows the timeout string, and
            // any other non-zero code shows errorDesc.
            if(it.error_code == 0){
                otpVerifyForOldUserStatus.value = AuthViewState.otpVerifyForOldUserSuccess(it)
            } else if(it.error_code == 609){
                otpVerifyForOldUserStatus.value =
                    AuthViewState.otpVerifyForOldUserErrror(Throwable(
                        context.getString(R.string.wrong_otp_code).fromHtml().toString()
                    ))
            }  else if(it.error_code == 504){
                otpVerifyForOldUserStatus.value =
                    AuthViewState.otpVerifyForOldUserErrror(Throwable(
                        context.getString(R.string.wrong_otp_code).fromHtml().toString()
                    ))
            } else if(it.error_code == 503){
                otpVerifyForOldUserStatus.value =
                    AuthViewState.otpVerifyForOldUserErrror(Throwable(
                        context.getString(R.string.lb_timeout_otp_validation).fromHtml().toString()
                    ))
            } else{
                otpVerifyForOldUserStatus.value = AuthViewState.otpVerifyForOldUserErrror(Throwable(it.errorDesc))
            }
        }.onErrorReturn {
            Timber.d("Error Response verify Otp ${it.localizedMessage}")
            // Failures of the call itself are forwarded with their original throwable.
            otpVerifyForOldUserStatus.value = AuthViewState.otpVerifyForOldUserErrror(it)
        }.subscribe().addTo(compositeDisposable)
    }

    /**
     * The phone number is read from sharePref when the call is made, not passed in by the caller.
     */
    fun unSubscribe(transId: String){
        unSubscribeStatus.postValue(AuthViewState.Loading)
        useCase.unsubscribe(transId,sharePref.phoneNumber.toString()).map {
            // The response body is discarded. Any successful completion publishes the
            // parameterless unSubscribed state.
            unSubscribeStatus.value = AuthViewState.unSubscribed
        }.onErrorReturn {
            unSubscribeStatus.value = AuthViewState.unSubscribedError(it)
        }.subscribe().addTo(compositeDisposable)
    }

    /**
     * Both the status branch and a failed call can publish checkBalanceError, which carries no
     * throwable. An observer cannot tell a failed request from a negative answer.
     */
    fun checkBalance(body: RequestBody) {
        checkBalanceStatus.postValue(AuthViewState.checkBalance)
        useCase.checkBanlace(body).map {
            if (!it.status){
                checkBalanceStatus.value = AuthViewState.checkBalanceSuccess
            }else{
                checkBalanceStatus.value = AuthViewState.checkBalanceError
            }
        }.onErrorReturn {
            Timber.d("$TAG check balance ERROR $it")
            checkBalanceStatus.value = AuthViewState.checkBalanceError
        }.subscribe().addTo(compositeDisposable)
    }

    fun checkSubscriber(body: RequestBody) {
        // This method posts no loading state before the request.
        useCase.checkSubscriber(body).map {
            checkSubscriberStatus.value = AuthViewState.subscriberStatus(it.status)
        }.onErrorReturn {
            // A failed request is reported as subscriberStatus(false), the same state a
            // non-subscriber receives.
            checkSubscriberStatus.value = AuthViewState.subscriberStatus(false)
        }.subscribe().addTo(compositeDisposable)

    }

    override fun onCleared() {
        super.onCleared()
        // Disposing cancels the debounced subject subscriptions and any in-flight request chains.
        // As a result, no state is published after the view model is gone.
        compositeDisposable.dispose()
    }
}
