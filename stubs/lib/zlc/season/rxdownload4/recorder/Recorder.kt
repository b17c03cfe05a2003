// Stand-in for the rxdownload4 download library: the task list, kept in memory for the process.
package zlc.season.rxdownload4.recorder

import io.reactivex.Maybe
import zlc.season.rxdownload4.manager.Status
import zlc.season.rxdownload4.task.Task

class TaskEntity(val task: Task, var status: Status)

class RoomRecorder {
    fun update(task: Task, status: Status) = synchronized(RxDownloadRecorder.tasks) {
        RxDownloadRecorder.tasks.getOrPut(task.key) { TaskEntity(task, status) }.status = status
    }

    fun delete(task: Task) = synchronized(RxDownloadRecorder.tasks) {
        RxDownloadRecorder.tasks.remove(task.key)
    }
}

object RxDownloadRecorder {
    internal val tasks = LinkedHashMap<String, TaskEntity>()

    /** Tasks in the order they were first started; pages count from 0. */
    fun getTaskList(page: Int, pageSize: Int): Maybe<List<TaskEntity>> = Maybe.fromCallable {
        synchronized(tasks) { tasks.values.drop(page * pageSize).take(pageSize) }
    }
}
