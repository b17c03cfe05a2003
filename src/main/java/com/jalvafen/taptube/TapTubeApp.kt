/*
 * Starts Koin once when the Application is created. The Android context is bound first, and then
 * the four modules are registered, so that later get() and by viewModel() lookups can resolve.
 */
package com.jalvafen.taptube

import android.app.Application
import com.jalvafen.taptube.di.networkModule
import com.jalvafen.taptube.di.otherModule
import com.jalvafen.taptube.di.useCaseModule
import com.jalvafen.taptube.di.viewModelModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class TapTubeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@TapTubeApp)
            modules(listOf(otherModule, useCaseModule, networkModule, viewModelModule))
        }
    }
}
