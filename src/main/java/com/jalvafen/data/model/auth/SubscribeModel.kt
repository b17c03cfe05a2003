/*
 * Holds a subscription outcome; transId is nullable here, unlike in GetOtpModel, so callers must
 * handle null.
 */
package com.jalvafen.data.model.auth

import java.io.Serializable

data class SubscribeModel(
    val status:Boolean,
    val transId:String?,
    val screen: String
): Serializable
