package com.jalvafen.taptube.utils

/**
 * A generic class that holds a value with its loading status.
 */
sealed class Result<out R> {

    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
    object Loading: Result<Nothing>()

    override fun toString(): String {
        /**
         * Exhaustive over the sealed subclasses, so no else branch is needed.
         */
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
            Loading -> "Loading"
        }
    }

}
