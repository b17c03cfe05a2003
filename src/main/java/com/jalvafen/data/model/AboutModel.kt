/*
 * Immutable value holding a status flag, two store strings and two labels.
 */
package com.jalvafen.data.model

data class AboutModel (
    val status:Boolean,
    val app_store: String,
    val play_store:String,
    val label_one:String,
    val label_two:String  )
