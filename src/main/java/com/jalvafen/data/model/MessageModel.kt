/*
 * Immutable pair of a Boolean status and a message string.
 */
package com.jalvafen.data.model

data class MessageModel (val status:Boolean,
                         val message:String)
