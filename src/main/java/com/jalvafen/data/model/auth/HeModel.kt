/*
 * Wraps a single non-null url string, so data-class equality compares only that field.
 */
package com.jalvafen.data.model.auth

data class HeModel(
        val url: String
)
