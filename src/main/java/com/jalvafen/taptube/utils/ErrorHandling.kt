/*
 * Turns a failure from a network call into a Throwable whose message is a string for the user,
 * passed through toConverted. A 401 HTTP error yields the server's JSON message field when one is
 * present, and otherwise the unauthorized string. An unknown host yields the network-error string.
 * Every other case, including HTTP codes other than 401, yields the unknown-error string.
 */
package com.jalvafen.taptube.utils

import android.content.Context

import com.jalvafen.taptube.R

import java.io.IOException
import java.net.UnknownHostException

import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

import timber.log.Timber

class ErrorHandling(private val context: Context) {

    @Throws(IOException::class, JSONException::class)
    fun errorHandler(error: Throwable): Throwable {
        var isAdd = false
        when (error) {
            is HttpException -> {

                // We had non-2XX http error
                Timber.d("ErrorHandler CODE ::  ${error.code()} RESPONSE  :: ${error.response()} MESSAGE :: ${error.message()}")

                when (error.code()) {
                    ErrorStatus.UNAUTHORIZED.value -> {
                        val errorBody = error.response()?.errorBody()
                        val errorResponses = errorBody?.string()
                        if (errorResponses != null) {
                            // If the 401 body is not valid JSON, JSONObject throws JSONException.
                            // That exception leaves errorHandler instead of becoming a message, as
                            // the @Throws annotation allows.
                            val errorResponse = JSONObject(errorResponses)
                            if (errorResponse.has("message")) {
                                val msg = errorResponse.getString("message")
                                return Throwable(msg.toConverted())
                            } else {
                                return Throwable(context.getString(R.string.lb_unauthrorizad_error).toConverted())
                            }
                        } else {
                            return Throwable(context.getString(R.string.lb_unauthrorizad_error).toConverted())
                        }
                    }
                    else -> {
                        isAdd = false
                    }
                }

            }
            is UnknownHostException -> {
                isAdd = true
            }
            else -> {
                isAdd = false
            }
        }
        // isAdd is true only for UnknownHostException. For example, a 500 HttpException reaches
        // the else branch and gets the unknown-error message.
        if (isAdd) {
            return Throwable(context.getString(R.string.lb_network_error).toConverted())
        } else {
            val message: String = context.getString(R.string.lb_unknown_error)

            return Throwable(message.toConverted())

        }

    }
}
