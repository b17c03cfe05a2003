/*
 * Holds an OTP request reply; cgId is typed Any? and may be null, so callers must check its type.
 */
package com.jalvafen.data.model.auth

data class GetOtpModel(
    val error_code: String,
    val errorDec: String,
    val cgId: Any?,
    val transId: String
)
