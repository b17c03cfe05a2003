// Stand-in for the rxdownload4 download library: where a url was downloaded to.
package zlc.season.rxdownload4

import java.io.File
import zlc.season.rxdownload4.recorder.RxDownloadRecorder

fun String.file(): File {
    val task = synchronized(RxDownloadRecorder.tasks) { RxDownloadRecorder.tasks.values.lastOrNull { it.task.url == this }?.task }
        ?: throw IllegalStateException("no download task for $this")
    return File(task.savePath, task.saveName)
}
