/*
 * Registers five use cases as Koin singletons, so each one is built once and then shared wherever
 * it is injected.
 */
package com.jalvafen.taptube.di

import com.jalvafen.taptube.ui.detail.DetailUseCase
import com.jalvafen.taptube.ui.fav.FavoriteUseCase
import com.jalvafen.taptube.ui.web.WebViewUseCase
import com.jalvafen.taptube.usecase.auth.AuthUseCase
import com.jalvafen.taptube.usecase.video.VideoUseCase
import org.koin.dsl.module

val useCaseModule = module {
    // Both get() calls are resolved by type, so a matching definition for each must be registered
    // in a loaded module.
    single { AuthUseCase(get(), get()) }
    single { VideoUseCase(get()) }
    single { WebViewUseCase(get()) }
    single { FavoriteUseCase(get()) }
    single { DetailUseCase(get()) }
}
