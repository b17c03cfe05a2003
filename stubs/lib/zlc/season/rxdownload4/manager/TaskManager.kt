// Stand-in for the rxdownload4 download library: fetches a task's url over OkHttp into
// savePath/saveName, reporting its status to subscribers on the main thread.
package zlc.season.rxdownload4.manager

import android.os.Handler
import android.os.Looper
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import zlc.season.rxdownload4.notification.SimpleNotificationCreator
import zlc.season.rxdownload4.recorder.RoomRecorder
import zlc.season.rxdownload4.task.Task

class TaskManager internal constructor(val task: Task, private val recorder: RoomRecorder) {
    @Volatile
    internal var status: Status = Normal()
    internal val listeners = LinkedHashMap<Any, (Status) -> Unit>()
    internal var call: Call? = null

    internal fun emit(newStatus: Status) {
        status = newStatus
        if (newStatus !is Deleted) recorder.update(task, newStatus)
        mainHandler.post { listeners.values.toList().forEach { it(newStatus) } }
    }

    internal fun newCall() = client.newCall(Request.Builder().url(task.url).build()).also { call = it }

    /** Runs on an io thread; once the call is cancelled (paused or deleted) it reports nothing more. */
    internal fun download(newCall: Call) {
        fun report(status: Status) {
            synchronized(this) { if (!newCall.isCanceled) emit(status) }
        }
        var done = 0L
        var total = -1L
        try {
            newCall.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
                val body = response.body()!!
                total = body.contentLength()
                report(Started(Progress(0, total, total < 0)))
                val file = File(task.savePath, task.saveName)
                file.parentFile?.mkdirs()
                file.outputStream().use { out ->
                    val buffer = ByteArray(8192)
                    val input = body.byteStream()
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        done += read
                        report(Downloading(Progress(done, total, total < 0)))
                    }
                }
            }
            report(Completed(Progress(done, if (total < 0) done else total)))
        } catch (e: IOException) {
            report(Failed(Progress(done, total, total < 0), e))
        }
    }

    companion object {
        private val client = OkHttpClient()
        private val mainHandler = Handler(Looper.getMainLooper())
        internal val managers = HashMap<String, TaskManager>()
    }
}

/** One manager per task, so every row and action sees the same download. */
fun Task.manager(
    notificationCreator: SimpleNotificationCreator = SimpleNotificationCreator(),
    recorder: RoomRecorder = RoomRecorder()
): TaskManager = synchronized(TaskManager.managers) {
    TaskManager.managers.getOrPut(key) { TaskManager(this, recorder) }
}

/** Downloads from the start; does nothing while the task is running or complete. */
fun TaskManager.start() {
    if (status is Pending || status is Started || status is Downloading || status is Completed) return
    emit(Pending(status.progress))
    val call = newCall()
    Schedulers.io().scheduleDirect { download(call) }
}

fun TaskManager.stop() = synchronized(this) {
    if (status is Pending || status is Started || status is Downloading) {
        call?.cancel()
        emit(Paused(status.progress))
    }
}

/** Stops the task and drops it from the task list; the downloaded file stays. */
fun TaskManager.delete() {
    synchronized(this) {
        call?.cancel()
        emit(Deleted(status.progress))
    }
    RoomRecorder().delete(task)
    synchronized(TaskManager.managers) { TaskManager.managers.remove(task.key) }
}

/** The new subscriber gets the current status at once, then every change. */
fun TaskManager.subscribe(listener: (Status) -> Unit): Any {
    val tag = Any()
    listeners[tag] = listener
    listener(status)
    return tag
}

fun TaskManager.dispose(tag: Any) {
    listeners.remove(tag)
}
