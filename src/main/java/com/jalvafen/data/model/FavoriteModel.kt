/*
 * Serializable wrapper pairing a status flag with a non-null list of FavData entries.
 */
package com.jalvafen.data.model

import java.io.Serializable

data class FavoriteModel(val status:Boolean,
                         val result: List<FavData>):Serializable
