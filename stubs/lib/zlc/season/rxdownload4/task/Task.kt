// Stand-in for the rxdownload4 download library (not served by any registry): a download task.
package zlc.season.rxdownload4.task

class Task(
    val url: String,
    saveName: String = "",
    val savePath: String = "",
    val extraInfo: String = ""
) {
    /** An empty saveName takes the last segment of the url. */
    val saveName: String = saveName.ifEmpty { url.substringBefore('?').substringAfterLast('/') }

    fun tag() = url

    /** One download: the same url saved to another place is another task. */
    internal val key get() = "$url -> $savePath/$saveName"
}
