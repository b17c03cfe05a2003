/*
 * Holds the result of an OTP check, including an is_not_enough flag, and is Serializable for Java
 * object serialization.
 */
package com.jalvafen.data.model.auth

import java.io.Serializable

data class OtpValidationModel(
    val status: Boolean,
    val screen: String,
    val message: String,
    val is_not_enough: Boolean
): Serializable
