/*
 * Carries only an optional folder name, which may be null.
 */
package com.jalvafen.data.model.movie

import java.io.Serializable

data class ParentFolder(
        val name: String?
) : Serializable
