/*
 * Checks the start destination: with no stored number the app opens splash, and with a paying
 * number passed to launch it opens home directly.
 */
package com.jalvafen.taptube

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun signedOutOpensSplash() {
        val activity = launch()
        assertEquals(R.id.nav_splash, activity.destination())
    }

    @Test
    fun storedNumberOpensHome() {
        server.markPaying("959111222333")
        val activity = launch("959111222333")
        assertEquals(R.id.nav_home, activity.destination())
    }
}
