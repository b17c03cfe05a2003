/*
 * Builds MainActivity from the package's launch intent and lets the main looper run for a fixed
 * time. It then reads the current destination, walks the visible view tree for text and draws the
 * decor view into a bitmap.
 */
package com.jalvafen.taptube

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches the app as its launcher does, with the stand-in server
 * running, prints the texts on the screen it reaches and saves a picture of it. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The condition depends only on the clock, so waitFor idles the looper in 20 ms steps for
        // three seconds and never reaches its 10 s timeout.
        val settle = System.currentTimeMillis() + 3000
        waitFor { System.currentTimeMillis() > settle }
        val root = activity.window.decorView
        // This throws if the nav controller has no current destination yet.
        println("Screen: ${app.resources.getResourceEntryName(activity.destination()!!)}")
        texts(root).forEach { println("  $it") }
        // The decor view must already be laid out with a nonzero size, because createBitmap throws
        // on zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path is resolved against the test run's working directory.
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        // isShown also checks ancestors, so a hidden container drops its whole subtree.
        !view.isShown -> emptyList()
        // The text is used when it is not blank, otherwise the hint in brackets, otherwise
        // nothing. For example, an empty field with hint Phone gives "[Phone]".
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "[$it]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
