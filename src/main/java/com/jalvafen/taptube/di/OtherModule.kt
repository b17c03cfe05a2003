/*
 * Registers three helper classes as Koin singletons, each created once with one constructor
 * dependency resolved by get().
 */
package com.jalvafen.taptube.di

import com.jalvafen.taptube.ui.download.FIleUtils
import com.jalvafen.taptube.utils.ErrorHandling
import com.jalvafen.taptube.utils.SharePref
import org.koin.dsl.module

val otherModule = module {
    single {  ErrorHandling(get()) }
    single {  FIleUtils(get()) }
    single {  SharePref(get()) }
}
