/*
 * Holds an authentication result: status, target screen, subscription and new-user flags, and a
 * phone number that may be null.
 */
package com.jalvafen.data.model.auth

import java.io.Serializable

    data class AuthModel(
        val status:Boolean,
        val screen: String,
        val is_subscribed:Boolean,
        val is_new:Boolean,
        val phone_number: String?
    ) : Serializable
