/*
 * Binds one download task to a list row, showing its progress and status and offering start, stop,
 * cancel and delete actions. On subscribe the row is drawn once from the stored lastStatus and
 * then redrawn on each status the task manager reports. Every action builds a TaskManager for the
 * same task through createTaskManager. The tag kept from subscribe is what dispose later hands
 * back to stop listening, so subscribe must run before dispose has any effect.
 */
package com.jalvafen.taptube.ui.download

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.jalvafen.taptube.R
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.show

import timber.log.Timber

import zlc.season.rxdownload4.manager.Completed
import zlc.season.rxdownload4.manager.Deleted
import zlc.season.rxdownload4.manager.Downloading
import zlc.season.rxdownload4.manager.Failed
import zlc.season.rxdownload4.manager.Normal
import zlc.season.rxdownload4.manager.Paused
import zlc.season.rxdownload4.manager.Pending
import zlc.season.rxdownload4.manager.Started
import zlc.season.rxdownload4.manager.Status
import zlc.season.rxdownload4.manager.TaskManager
import zlc.season.rxdownload4.manager.delete
import zlc.season.rxdownload4.manager.dispose
import zlc.season.rxdownload4.manager.manager
import zlc.season.rxdownload4.manager.start
import zlc.season.rxdownload4.manager.stop
import zlc.season.rxdownload4.manager.subscribe
import zlc.season.rxdownload4.notification.SimpleNotificationCreator
import zlc.season.rxdownload4.recorder.RoomRecorder
import zlc.season.rxdownload4.task.Task
import zlc.season.yasha.YashaItem
import zlc.season.yasha.YashaScope

class DownloadManagerItem(val task: Task, val lastStatus: Status) : YashaItem{

    // Subscription tag returned by the task manager, used to dispose the status listener
    private var tag: Any? = null

    /**
     * Draws lastStatus right away so the row shows something before the first callback arrives,
     * then keeps the returned tag so dispose can remove this listener.
     */
    fun subscribe(scope: YashaScope<DownloadManagerItem>, container: View) {
        Timber.d("Scope  ${scope.data.task.tag()}")
        val taskManager = createTaskManager(task)
        renderStatus(scope, lastStatus, container.context)
        tag = taskManager.subscribe { status -> renderStatus(scope, status, container.context) }
    }

    /**
     * Each call builds a manager for this task with a simple notification creator and a Room
     * recorder; every action in this class goes through here instead of holding one manager in a
     * field.
     */
    private fun createTaskManager(task: Task): TaskManager {
        return task.manager(
                notificationCreator = SimpleNotificationCreator(),
                recorder = RoomRecorder()
        )
    }

    /**
     * Fills the progress bar, status text and percent text first, then picks which buttons are
     * visible for the current status group.
     */
    private fun renderStatus(scope: YashaScope<DownloadManagerItem>, status: Status, context: Context) {
        Timber.d("Render Status ${status.progress}")
        // The bar's max is 100, so the percent value maps straight onto it; toInt drops any
        // fraction, so 42.7 percent shows as 42.
        scope.containerView.findViewById<ProgressBar>(R.id.progress_bar).progress = status.progress.percent().toInt()
        scope.containerView.findViewById<ProgressBar>(R.id.progress_bar).max = 100
        // The bar switches to indeterminate whenever isChunked() reports true, and back whenever
        // it reports false.
        scope.containerView.findViewById<ProgressBar>(R.id.progress_bar).isIndeterminate = status.progress.isChunked()
        scope.containerView.findViewById<TextView>(R.id.tv_status).text = stateStr(context, status)
        scope.containerView.findViewById<TextView>(R.id.tv_percent).text = status.progress.percentStr()

        // Normal, Deleted and any other status leave visibility as the last render set it.
        if (status is Normal) {
        } else if (status is Pending || status is Started || status is Downloading) {
            scope.containerView.findViewById<ImageView>(R.id.btn_start).hide()
            scope.containerView.findViewById<ImageView>(R.id.btn_pause).show()
            scope.containerView.findViewById<ImageView>(R.id.btn_cancel).show()
            scope.containerView.findViewById<ImageView>(R.id.btn_more).hide()
            scope.containerView.findViewById<ProgressBar>(R.id.progress_bar).show()
            scope.containerView.findViewById<TextView>(R.id.tv_percent).show()
            scope.containerView.findViewById<AppCompatImageView>(R.id.ivDelete).hide()
            scope.containerView.findViewById<ImageView>(R.id.btn_watch).hide()
        } else if (status is Paused || status is Failed) {
            scope.containerView.findViewById<ImageView>(R.id.btn_start).show()
            scope.containerView.findViewById<ImageView>(R.id.btn_pause).hide()
            scope.containerView.findViewById<ImageView>(R.id.btn_cancel).show()
            scope.containerView.findViewById<ImageView>(R.id.btn_more).hide()
            scope.containerView.findViewById<ProgressBar>(R.id.progress_bar).show()
            scope.containerView.findViewById<TextView>(R.id.tv_percent).show()
            scope.containerView.findViewById<AppCompatImageView>(R.id.ivDelete).hide()
            scope.containerView.findViewById<ImageView>(R.id.btn_watch).hide()
        } else if (status is Completed) {
            scope.containerView.findViewById<ImageView>(R.id.btn_start).hide()
            scope.containerView.findViewById<ImageView>(R.id.btn_pause).hide()
            scope.containerView.findViewById<ImageView>(R.id.btn_cancel).hide()
            scope.containerView.findViewById<ImageView>(R.id.btn_more).show()
            scope.containerView.findViewById<ProgressBar>(R.id.progress_bar).hide()
            scope.containerView.findViewById<AppCompatImageView>(R.id.ivDelete).show()
            scope.containerView.findViewById<TextView>(R.id.tv_percent).hide()
            scope.containerView.findViewById<ImageView>(R.id.btn_watch).show()
        }
    }

    /**
     * Maps a status to its label; Downloading reuses the started text, and Normal, Deleted or any
     * unmatched status give an empty string.
     */
    private fun stateStr(context: Context, status: Status): String {
        var statusStr = ""
        if (status is Normal) {
        } else if (status is Pending) {
            statusStr = context.getString(R.string.pending_text)
        } else if (status is Started) {
            statusStr = context.getString(R.string.started_text)
        } else if (status is Downloading) {
            statusStr = context.getString(R.string.started_text)
        } else if (status is Paused) {
            statusStr = context.getString(R.string.paused_text)
        } else if (status is Completed) {
            statusStr = context.getString(R.string.completed_text)
        } else if (status is Failed) {
            statusStr = context.getString(R.string.failed_text)
        } else if (status is Deleted) {
        }
        return statusStr
    }

    fun dispose() {
        // Does nothing if subscribe never stored a tag.
        tag?.let { createTaskManager(task).dispose(it) }
    }

    /**
     * Cancel and delete both call delete on the manager.
     */
    fun cancel() {
        createTaskManager(task).delete()
    }

    fun start() {
        createTaskManager(task).start()
    }

    fun stop() {
        createTaskManager(task).stop()
    }

    fun delete() {
        createTaskManager(task).delete()
    }

    /**
     * Releasing the item also drops its status listener through dispose.
     */
    override fun cleanUp() {
        dispose()
    }
}
