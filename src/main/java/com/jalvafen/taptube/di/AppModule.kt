/*
 * Holds the Koin definitions for the network service and the screen ViewModels. Every constructor
 * argument is filled by type through get(), so each type asked for must be defined in one of the
 * modules started in TapTubeApp.
 */
package com.jalvafen.taptube.di

import com.jalvafen.data.network.createNetworkClient
import com.jalvafen.data.service.ApiService
import com.jalvafen.taptube.ui.auth.AuthViewModel
import com.jalvafen.taptube.ui.detail.DetailViewModel
import com.jalvafen.taptube.ui.fav.FavoriteViewModel
import com.jalvafen.taptube.ui.home.HomeViewModel
import com.jalvafen.taptube.ui.web.WebViewModel
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val networkModule = module {
    // single keeps one ApiService for the whole app. get() here resolves the Context bound by
    // androidContext.
    single { createNetworkClient(get()).create(ApiService::class.java) }
}

val viewModelModule = module {
    viewModel { AuthViewModel(get(), get(), get(), get()) }
    viewModel { HomeViewModel(get()) }
    viewModel { DetailViewModel(get(), get()) }
    viewModel { FavoriteViewModel(get(), get(), get()) }
    viewModel { WebViewModel(get()) }
}
