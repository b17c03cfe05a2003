/*
 * Immutable pair of a Boolean status and a single data string.
 */
package com.jalvafen.data.model

data class TermAndCondition(
    val status:Boolean,
    val data:String
)
