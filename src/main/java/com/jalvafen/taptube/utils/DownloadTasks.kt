package com.jalvafen.taptube.utils

import zlc.season.rxdownload4.manager.TaskManager
import zlc.season.rxdownload4.manager.manager
import zlc.season.rxdownload4.notification.SimpleNotificationCreator
import zlc.season.rxdownload4.recorder.RoomRecorder
import zlc.season.rxdownload4.task.Task

/**
 * A movie's video download; extraInfo holds its DownloadItem as JSON.
 */
fun createTaskManager(url: String, extraInfo: String, path: String): TaskManager =
    Task(url, savePath = path, extraInfo = extraInfo).createTaskManager()

/**
 * A subtitle download, saved under its language type beside the video.
 */
fun createSrtTaskManager(url: String, path: String, type: String): TaskManager =
    Task(url, saveName = type, savePath = path).createTaskManager()

fun Task.createTaskManager(): TaskManager =
    manager(notificationCreator = SimpleNotificationCreator(), recorder = RoomRecorder())
