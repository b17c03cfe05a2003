/*
 * Shows one movie passed in the fragment arguments, plays it in an embedded player, and lets the
 * user favorite, share or download it. onCreateView reads the movie, registers LiveData observers
 * on DetailViewModel, then sends the play-link and favorite-status requests and wires the click
 * handlers. The view model's answers come back through those observers, which write fields that
 * later clicks read: movieUrl feeds the play button, isFavoritedMovie picks add or remove, and
 * poster and id go into downloads. The fullscreen player activity returns its position and play
 * state through onActivityResult.
 */
package com.jalvafen.taptube.ui.detail

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.jalvafen.data.model.DownloadModel
import com.jalvafen.data.model.movie.Movie
import com.jalvafen.taptube.R
import com.jalvafen.taptube.VideoViewActivity
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.ui.base.Label
import com.jalvafen.taptube.ui.download.DownloadItem
import com.jalvafen.taptube.utils.SharePref
import com.jalvafen.taptube.utils.Utils
import com.jalvafen.taptube.utils.createSrtTaskManager
import com.jalvafen.taptube.utils.createTaskManager
import com.jalvafen.taptube.utils.fromHtml
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.load
import com.jalvafen.taptube.utils.show
import com.deevvdd.androidvimeoplayer.model.PlayerState
import com.deevvdd.androidvimeoplayer.view.VimeoPlayerActivity
import com.deevvdd.androidvimeoplayer.view.VimeoPlayerView
import com.google.gson.Gson
import okhttp3.RequestBody
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel
import timber.log.Timber
import zlc.season.rxdownload4.manager.start
import java.io.File
import java.net.URLDecoder
import java.util.Date
import com.tbruyelle.rxpermissions2.RxPermissions

class DetailFragment : BaseFragment() {
    private val sharePref: SharePref by inject()
    private val detailViewModel: DetailViewModel by viewModel()
    /**
     * Read from the "movie" argument in onCreateView; the non-null cast throws if that argument is
     * absent.
     */
    private lateinit var model: Movie
    /**
     * String form of model.id, used as the video_id in request bodies and as the download file
     * name; playVideo converts it back with toInt, which throws on non-numeric text.
     */
    private lateinit var id: String
    private lateinit var rootView: View
    /**
     * Written by the check-favorite and add-favorite observers and read by the favorite click
     * listener to choose between remove and add.
     */
    private var isFavoritedMovie = false
    /**
     * Set in bindView and reused by startDownload as the DownloadItem image.
     */
    private var poster = ""
    /**
     * Filled when a PlayMovie state arrives, so the play button opens whatever link was stored
     * last.
     */
    private var movieUrl = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_detail, container, false)
        // The arguments are expected to carry a serialized Movie under the "movie" key.
        model = arguments?.getSerializable("movie") as Movie
        baseActivity.toggleToolbar(false)
        baseActivity.toggleDrawer(true)
        id = "${model.id}"
        // Observers are registered before playVideo and checkFavorite send their requests.
        initObserver()
        playVideo(id.toInt())
        // The title view belongs to the host activity's layout, not to rootView, so it is looked
        // up on baseActivity.
        val title = baseActivity.findViewById<AppCompatTextView>(R.id.lbTitle)
        title.text = model.name
        checkFavorite(id)
        initComponents(id, model)
        bindView(model, id)
        return rootView
    }

    private fun bindView(model: Movie, id: String) {
        rootView.findViewById<AppCompatTextView>(R.id.lbName).text = model.name
        // The same poster URL is loaded into two image views and kept in the field for downloads.
        poster = "http://media-host.example/${model.media?.file_path}/${model.media?.file_name}"
        rootView.findViewById<AppCompatImageView>(R.id.ivPoster).load(poster)
        rootView.findViewById<AppCompatImageView>(R.id.ivThumbnil).load(poster)
        // A missing category_id falls back to the unknown-category label; a present but unmapped
        // id reaches the same label through getCategoryName's else branch.
        if (model.category_id != null) {
            rootView.findViewById<AppCompatTextView>(R.id.lbCategory).text = getCategoryName(model.category_id)
        } else {
            rootView.findViewById<AppCompatTextView>(R.id.lbCategory).text = fromHtml(getString(R.string.lb_unknown_category_name)).toString()
        }

        // The description view keeps its layout text when description is null.
        model.description?.let {
            rootView.findViewById<Label>(R.id.lyDescription).text = it
        }
    }

    /**
     * Maps the known category ids to string resources: for example "3" gives lb_action_kid, while
     * "7" or null gives lb_unknown_category_name.
     */
    private fun getCategoryName(categoryId: String?): String {
        return when (categoryId) {
            "1" -> getString(R.string.lb_action_movie)
            "2" -> getString(R.string.lb_new_movie)
            "3" -> getString(R.string.lb_action_kid)
            "4" -> getString(R.string.lb_popular_movie)
            else -> getString(R.string.lb_unknown_category_name)
        }
    }

    /**
     * Builds the add-favorite request body once, when the view is created, so every later add
     * click sends the same fields; the click handlers for favorite, share and download are set
     * here as well.
     */
    private fun initComponents(id: String, model: Movie) {
        val stringData: JSONObject = JSONObject()
        stringData.put("msisdn", "${sharePref.phoneNumber}")
        stringData.put("video_id", id)
        stringData.put("video_token", model.video_token)
        stringData.put("video_name", model.name)
        stringData.put("video_description", "")
        stringData.put("video_pictures", "http://media-host.example/${model.media?.file_path}/${model.media?.file_name}")
        if (model.category_id != null) {
            stringData.put("video_category", getCategoryName(model.category_id))
        } else {
            stringData.put("video_category", getString(R.string.lb_unknown_category_name))
        }

        val body: RequestBody = Utils.getBody(stringData)

        // Toggles the favorite: removal sends only the phone number plus the id, while adding
        // sends the full movie body built above.
        rootView.findViewById<ConstraintLayout>(R.id.lyFavorite).setOnClickListener {
            if (isFavoritedMovie) {
                val favBody = JSONObject().put("msisdn", "${sharePref.phoneNumber}")
                detailViewModel.removeFavorite(Utils.getBody(favBody), id)
            } else {
                detailViewModel.addFavorite(body)
            }
        }

        // Shares the text of the lb_web_link string resource through the system chooser, not a
        // link specific to this movie.
        rootView.findViewById<ConstraintLayout>(R.id.lyShare).setOnClickListener {
            val downloadLink = getString(R.string.lb_web_link)
            val sendIntent: Intent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, downloadLink)
            startActivity(Intent.createChooser(sendIntent, "Choose your Social Application to Share "))
        }

        rootView.findViewById<ConstraintLayout>(R.id.lyDownload).setOnClickListener {
            // requestEachCombined emits one Permission for both storage permissions: granted only
            // if both are granted, and shouldShowRequestPermissionRationale true if either was
            // denied without "never ask again".
            val rxPermissions: RxPermissions = RxPermissions(baseActivity)
            rxPermissions.requestEachCombined(
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"
            )
                .subscribe({
                    if (it.granted) {
                        generateDownload()
                    } else if (it.shouldShowRequestPermissionRationale) {
                        // Denied permission without ask never again
                        MaterialDialog(baseActivity).show {
                            title(text = fromHtml(getString(R.string.lb_error_title)).toString())
                            message(text = getString(R.string.lb_error_denied_permission))
                            positiveButton(text = fromHtml(getString(R.string.btn_close)))
                            getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                        }
                    } else {
                        // Denied permission with ask never again
                        // Need to go to the settings
                        goPermissionSetting()
                    }
                })
        }
    }

    /**
     * Opens this app's system settings page, where the user can grant permissions that can no
     * longer be requested from the dialog.
     */
    fun goPermissionSetting() {
        val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri: Uri = Uri.fromParts("package", baseActivity.packageName, null)
        intent.setData(uri)
        startActivity(intent)
    }

    /**
     * Requests a download link for the movie's video_token in "download" mode; the answer comes
     * back through downloadModelStatus, which calls startDownload.
     */
    fun generateDownload() {
        if (this::id.isInitialized) {
            // The !! throws if video_token is null.
            detailViewModel.downloadVideo(model.video_token!!, "download")
        }
    }

    private fun initObserver() {
        // All three favorite and play streams show the same shared progress bar on Loading and
        // hide it when a result or error arrives.
        detailViewModel.playVideoStatus.observe(viewLifecycleOwner, Observer { viewState ->
            when {
                viewState is DetailViewState.Loading -> {
                    rootView.findViewById<ProgressBar>(R.id.pbLoading).show()
                }
                viewState is DetailViewState.PlayMovieError -> {
                    rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                }

                viewState is DetailViewState.PlayMovie -> {
                    rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                    movieUrl = viewState.movie.html
                }
            }
        })

        detailViewModel.checkFavStatus.observe(viewLifecycleOwner, Observer { viewState ->
            when {
                viewState is DetailViewState.Loading -> {
                    rootView.findViewById<ProgressBar>(R.id.pbLoading).show()
                }
                // The icon shows a filled heart when the movie is favorited and an outline
                // otherwise.
                viewState is DetailViewState.checkFavoriteMovie -> {
                    isFavoritedMovie = viewState.isFavorited
                    rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                    if (viewState.isFavorited == true) {
                        rootView.findViewById<AppCompatImageView>(R.id.ivFav).setImageResource(R.drawable.baseline_favorite_24)
                    } else {
                        rootView.findViewById<AppCompatImageView>(R.id.ivFav).setImageResource(R.drawable.baseline_favorite_border_24)
                    }
                }
            }
        })

        detailViewModel.addFavStatus.observe(viewLifecycleOwner, Observer { viewState ->
            when {
                viewState is DetailViewState.Loading -> {
                    rootView.findViewById<ProgressBar>(R.id.pbLoading).show()
                }
                // Applies the result of an add request the same way as a status check, keeping
                // isFavoritedMovie and the icon in step.
                viewState is DetailViewState.addFavorited -> {
                    isFavoritedMovie = viewState.isadded
                    rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                    if (viewState.isadded == true) {
                        rootView.findViewById<AppCompatImageView>(R.id.ivFav).setImageResource(R.drawable.baseline_favorite_24)
                    } else {
                        rootView.findViewById<AppCompatImageView>(R.id.ivFav).setImageResource(R.drawable.baseline_favorite_border_24)
                    }
                }
            }
        })
        // No Loading branch here, so this stream only hides the bar and never shows it.
        detailViewModel.downloadModelStatus.observe(viewLifecycleOwner, Observer { viewState ->
            when {
                viewState is DetailViewState.downloadModelError -> {
                    rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                    MaterialDialog(baseActivity).show {
                        title(text = fromHtml(getString(R.string.lb_error_title)).toString())
                        message(text = getString(R.string.lb_error_again_retry))
                        positiveButton(text = fromHtml(getString(R.string.btn_close)))
                        getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                    }
                }
                viewState is DetailViewState.downloadModelSuccess -> {
                    rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
                    Log.d("download", "link ==> " + viewState.downloadModel.link)
                    // A null link ends here after hiding the bar and logging; no download or
                    // dialog follows.
                    viewState.downloadModel.link?.let { link ->
                        startDownload(link, viewState.downloadModel)
                        MaterialDialog(baseActivity).show {
                            title(text = fromHtml(getString(R.string.lb_success_title)).toString())
                            message(text = getString(R.string.lb_starting_download_movie))
                            // Confirming navigates to the download screen, while cancel simply
                            // closes the dialog; the download has already started either way.
                            positiveButton(text = fromHtml(getString(R.string.btn_confirm))) {
                                baseActivity.navController.navigate(R.id.nav_download)
                            }
                            negativeButton(text = fromHtml(getString(R.string.btn_cancel)))
                        }
                    }
                }
            }
        })

    }

    /**
     * Starts the video download and one task per subtitle, using the id field and the poster for
     * the saved record.
     */
    fun startDownload(downloadUri: String, model: DownloadModel) {
        // The link arrives URL-encoded, so for example "%2F" becomes "/" before it is used.
        val url = URLDecoder.decode(downloadUri, "UTF-8")
        Timber.d("Download Url $url")
        // The !! throws if the movie name is null.
        val downloadItem = DownloadItem(id, url, this.model.name!!, poster, Date())
        val jsonString = Gson().toJson(downloadItem)
        val baseDir = Utils.getBaseDir(baseActivity)
        // The video target is a file named by the movie id inside the app's base download
        // directory.
        val file = File(baseDir, id)
        createTaskManager(url, jsonString, file.absolutePath).start()
        model.subtitles?.forEach {
            val subtitleUrl = it.url
            // Each subtitle task is given that same base-directory path built from the id,
            // together with the subtitle type.
            val baseSubtitleDir = File(Utils.getBaseDir(baseActivity), id)
            createSrtTaskManager(subtitleUrl, baseSubtitleDir.absolutePath, it.type).start()
        }

    }

    /**
     * Sends the phone number and movie id so the view model can report whether the movie is
     * already a favorite; the answer arrives through checkFavStatus.
     */
    private fun checkFavorite(id: String) {
        val params: JSONObject = JSONObject()
        params.put("msisdn", "${sharePref.phoneNumber}")
        params.put("video_id", id)
        val body = Utils.getBody(params)
        detailViewModel.checkFavoriteMovie(body)
    }

    private fun playVideo(id: Int) {
        // The request is sent only for a non-empty token: a null token makes the safe call yield
        // null, and "" yields true, so neither equals false.
        if (model.video_token?.isNullOrEmpty() == false)
            detailViewModel.playVideo(model.video_token!!, "play")
        with(rootView) {
            val vimeoPlayerView = findViewById<VimeoPlayerView>(R.id.vimeoPlayer)
            // Registering the player view as a lifecycle observer lets it follow the fragment's
            // lifecycle events.
            lifecycle.addObserver(findViewById<VimeoPlayerView>(R.id.vimeoPlayer))
            vimeoPlayerView.initialize(
                isAutoPlayEnabled = true,
                videoId = id,
                referrer = "http://media-host.example", videoHash = null, url = movieUrl
            )
            vimeoPlayerView.defaultOptions.originalControls = false
            // Fullscreen opens the player activity with REQUEST_CODE so onActivityResult can pick
            // up its result.
            findViewById<VimeoPlayerView>(R.id.vimeoPlayer).setFullscreenClickListener {
                startActivityForResult(
                    VimeoPlayerActivity.createIntent(
                        baseActivity,
                        "REQUEST_ORIENTATION_AUTO",
                        vimeoPlayerView
                    ),
                    REQUEST_CODE
                )
            }

            findViewById<AppCompatImageView>(R.id.playButton).setOnClickListener {
                // Reads movieUrl at click time, so the link from the latest PlayMovie state is
                // used.
                startActivity(VideoViewActivity.getIntent(requireContext(), url = movieUrl))
            }
        }

    }

    /**
     * Restores the embedded player after fullscreen: it seeks to the returned time, defaulting to
     * 0f, and then resumes or pauses to match the returned state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val vimeoPlayerView = rootView.findViewById<VimeoPlayerView>(R.id.vimeoPlayer)

        // only handle the result of the fullscreen player started with REQUEST_CODE
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (data == null) {
                // A null result Intent with RESULT_OK throws here before any extras are read.
                throw NullPointerException()
            }

            val videoTime = data.getFloatExtra(
                "RESULT_STATE_VIDEO_PLAY_AT",
                0f
            )
            vimeoPlayerView.seekTo(videoTime)

            // The !! throws if the state extra is missing, and valueOf throws
            // IllegalArgumentException when the string matches no PlayerState constant.
            when (PlayerState.valueOf(data.getStringExtra("RESULT_STATE_PLAYER_STATE")!!)) {
                PlayerState.PLAYING -> {
                    vimeoPlayerView.play()
                }
                PlayerState.PAUSED -> {
                    vimeoPlayerView.pause()
                }
                // ENDED and any other state leave the player as it is after the seek.
                PlayerState.ENDED -> {
                }
                else -> {

                }
            }
        }
    }


    companion object {
        /**
         * Request code shared by the fullscreen launch and the check in onActivityResult.
         */
        const val REQUEST_CODE = 1234
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Passes false to toggleDrawer, the opposite of the true passed in onCreateView.
        baseActivity.toggleDrawer(false)
    }
}
