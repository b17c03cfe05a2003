/*
 * Pages stored download task records from RxDownloadRecorder into list items for the yasha
 * adapter. loadInitial requests the current page, and loadAfter first advances the page, then
 * requests the next ten. Every page passes through mapResult before reaching the callback. A
 * failed query delivers a null result.
 */
package com.jalvafen.taptube.ui.download

import com.jalvafen.taptube.utils.createTaskManager
import com.google.gson.Gson
import io.reactivex.rxkotlin.subscribeBy
import java.util.Date
import java.util.concurrent.TimeUnit
import zlc.season.rxdownload4.manager.delete
import zlc.season.rxdownload4.recorder.RxDownloadRecorder
import zlc.season.rxdownload4.recorder.TaskEntity
import zlc.season.sange.DataSource
import zlc.season.yasha.YashaDataSource
import zlc.season.yasha.YashaItem

class DownloadManagerDataSource(private val fileUtil: FIleUtils) : YashaDataSource() {
    private var page = 0
    private val pageSize = 10

    override fun loadInitial(loadCallback: DataSource.LoadCallback<YashaItem>) {
        RxDownloadRecorder.getTaskList(page, pageSize)
                .map(this::mapResult)
                .subscribeBy(onSuccess = loadCallback::setResult, onError = { loadCallback.setResult(null) })
    }

    override fun loadAfter(loadCallback: DataSource.LoadCallback<YashaItem>) {
        // The page is incremented before the request and is never reset, so the paging position
        // lasts as long as this instance.
        page += 1
        RxDownloadRecorder.getTaskList(page, pageSize)
                .map(this::mapResult)
                .subscribeBy(onSuccess = loadCallback::setResult, onError = { loadCallback.setResult(null) })
    }

    // Keeps only tasks created today; older ones are deleted along with their files
    private fun mapResult(list: List<TaskEntity>): List<DownloadManagerItem> {
        // Entries with empty extraInfo are dropped without deleting anything.
        return list.mapNotNull {
            if (it.task.extraInfo != "") {
                val item = Gson().fromJson(it.task.extraInfo, DownloadItem::class.java)
                val diff = Date().time - item.createdAt.time
                // Whole elapsed days are checked. A task created 23 hours ago gives 0 and is kept.
                // One created 30 hours ago gives 1, so its task and file are deleted.
                if (TimeUnit.MILLISECONDS.toDays(diff) != 0L) {
                    it.task.createTaskManager().delete()
                    fileUtil.deleteFile(it.task.extraInfo)
                    null
                } else {
                    DownloadManagerItem(it.task, it.status)
                }
            } else {
                null
            }
        }
    }
}
