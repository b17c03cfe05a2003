package com.jalvafen.taptube

import android.app.Dialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.jalvafen.taptube.utils.SharePref
import com.jalvafen.taptube.utils.createTaskManager
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import zlc.season.rxdownload4.manager.delete
import zlc.season.rxdownload4.recorder.RxDownloadRecorder

/**
 * Runs the app against the stand-in server, which listens where the api_base_url setting points.
 */
abstract class AppTest {
    lateinit var server: StandInServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StandInServer(Uri.parse(app.getString(R.string.api_base_url)).port).start()
    }

    @After
    fun stopServer() {
        server.stop()
        stopKoin()
        // the download library keeps its task list for the process: start each test without one
        RxDownloadRecorder.getTaskList(0, Int.MAX_VALUE).blockingGet().forEach { it.task.createTaskManager().delete() }
    }

    fun launch(phone: String = "-"): MainActivity {
        SharePref(app).phoneNumber = phone
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun MainActivity.destination() = navController.currentDestination?.id

    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> MainActivity.screen(): T =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as T

    /** Lets the main thread run until the condition holds (requests go to the server for real). */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lays the list out on a phone-sized screen and gives its row at position. */
    fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun RecyclerView.tap(position: Int) {
        row(position).performClick()
        idle()
    }

    /** The message of the newest dialog, once one shows. */
    fun dialogMessage(): String {
        waitFor("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return latestDialog().findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun latestMaterialDialog() = latestDialog() as MaterialDialog
}
