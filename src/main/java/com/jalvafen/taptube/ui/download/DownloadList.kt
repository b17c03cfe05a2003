/*
 * Shows the download manager screen: it inflates the layout, sets the host activity's title,
 * toolbar and drawer, then binds the RecyclerView to a paged DownloadManagerDataSource through the
 * yasha `linear` builder. Each row is a DownloadManagerItem. On bind, the row decodes the task's
 * extraInfo JSON into a DownloadItem for its poster and name, and wires its buttons to start,
 * stop, cancel, delete or watch the task. Rows subscribe to their item's updates when attached and
 * dispose them when detached. Watch opens OfflinePlayer with the task's fields as extras.
 */
package com.jalvafen.taptube.ui.download

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.utils.click
import com.jalvafen.taptube.utils.load
import com.google.gson.Gson
import org.koin.android.ext.android.inject
import timber.log.Timber
import zlc.season.yasha.linear

class DownloadList: BaseFragment() {
    private val fileUtils: FIleUtils by inject()
    private lateinit var rootView: View

    /**
     * Built on first use in renderList from the injected fileUtils. The click handlers use the
     * same instance, so removeItem acts on the list the RecyclerView shows.
     */
    private val dataSource by lazy { DownloadManagerDataSource(fileUtils) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =  inflater.inflate(R.layout.fragment_downloadlist, container, false)
        // The title view is looked up in the host activity, not in rootView, so it must exist in
        // the activity's layout.
        val title = baseActivity.findViewById<AppCompatTextView>(R.id.lbTitle)
        title.text = getString(R.string.lb_download_mangaer)
        baseActivity.toggleToolbar(false)
        baseActivity.toggleDrawer(true)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        renderList(view)
    }

    private fun renderList(view: View) {
        val recycler = view.findViewById<RecyclerView>(R.id.recycler_view)

        recycler.linear(dataSource) {
            renderItem<DownloadManagerItem> {
                Timber.d("RenderItem $this")

                res(R.layout.layout_download)

                onBind {
                    // The JSON is parsed only when extraInfo is non-empty. Otherwise the icon and
                    // name are not set in this bind.
                    if (data.task.extraInfo != "") {
                        val item = Gson().fromJson<DownloadItem>(data.task.extraInfo, DownloadItem::class.java)
                        Timber.d("Extra Info $item ${data.task.saveName}")
                        containerView.findViewById<ImageView>(R.id.iv_icon).load(item.poster)
                        containerView.findViewById<TextView>(R.id.tv_name).text = item.name
                    }

                    containerView.findViewById<ImageView>(R.id.btn_start).click {
                        data.start()
                    }

                    containerView.findViewById<ImageView>(R.id.btn_pause).click {
                        data.stop()
                    }

                    // Delete stops the task, removes the row, then passes the task's extraInfo
                    // string to a FIleUtils built from the row's own context.
                    containerView.findViewById<AppCompatImageView>(R.id.ivDelete).click{
                        data.cancel()
                        dataSource.removeItem(data)
                        FIleUtils(containerView.context).deleteFile(data.task.extraInfo)
                    }

                    containerView.findViewById<ImageView>(R.id.btn_watch).setOnClickListener {
                        // The task's save name, save path, URL and raw extraInfo are sent under
                        // the keys name, path, url and extra.
                        val intent = Intent(baseActivity, OfflinePlayer::class.java)
                        intent.putExtra("name", data.task.saveName)
                        intent.putExtra("path", data.task.savePath)
                        intent.putExtra("url", data.task.url)
                        intent.putExtra("extra", data.task.extraInfo)
                        startActivity(intent)
                    }

                    // Cancel does the same as delete, but no FIleUtils call is made.
                    containerView.findViewById<ImageView>(R.id.btn_cancel).click {
                        data.cancel()
                        dataSource.removeItem(data)
                    }
                }

                // Updates are tied to the row's time on screen. Detaching disposes the
                // subscription, and attaching again subscribes anew to the current view.
                onAttach { data.subscribe(this, containerView) }

                onDetach { data.dispose() }
            }
        }
    }
}
