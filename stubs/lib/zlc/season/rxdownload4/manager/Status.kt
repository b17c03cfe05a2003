// Stand-in for the rxdownload4 download library: a task's status and progress.
package zlc.season.rxdownload4.manager

class Progress(val downloadSize: Long = 0, val totalSize: Long = 0, private val chunked: Boolean = false) {
    fun isChunked() = chunked

    fun percent(): Double = if (totalSize > 0) downloadSize * 100.0 / totalSize else 0.0

    fun percentStr() = "%.2f%%".format(percent())
}

sealed class Status(val progress: Progress)
class Normal(progress: Progress = Progress()) : Status(progress)
class Pending(progress: Progress) : Status(progress)
class Started(progress: Progress) : Status(progress)
class Downloading(progress: Progress) : Status(progress)
class Paused(progress: Progress) : Status(progress)
class Completed(progress: Progress) : Status(progress)
class Failed(progress: Progress, val throwable: Throwable) : Status(progress)
class Deleted(progress: Progress) : Status(progress)
