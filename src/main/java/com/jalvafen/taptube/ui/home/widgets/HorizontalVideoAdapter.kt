/*
 * Lists Movie items in a layout chosen by a mode string: "ROW" gives horizontal cards sized from
 * the screen width, "Search" a flat list, and "GRID" a header row followed by the items. setVideos
 * appends movies, and a tap publishes the movie to movieSubject. When isFavoriteList is set, the
 * item count and binding come from a separate favourite list, and taps go to favSubject. For
 * paging, addLoading appends a placeholder entry that getItemViewType maps to a loading row, and
 * removeLoading drops the last entry again. setType sends no notification, so a new mode takes
 * effect at the next rebind.
 */
package com.jalvafen.taptube.ui.home.widgets

import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalvafen.data.model.FavData
import com.jalvafen.data.model.movie.Movie
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.base.Label
import com.jalvafen.taptube.utils.load
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class HorizontalVideoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Defaults to "ROW"; it is compared as exact strings in getItemViewType, getItemCount,
     * onBindViewHolder and both loading methods.
     */
    private var TYPE = "ROW"
    var isFavoriteList = false

    companion object {
        const val MOVIE_TYPE = 1
        const val LOADING_TYPE = 2
        const val ROW_TYPE = 3
        const val HEADER_TYPE = 4
        /**
         * It lives in the companion object, so a single flag is shared by every instance of this
         * adapter; addLoading sets it and removeLoading clears it.
         */
        var isLoaderIsVisible = false
    }

    fun setType(type: String) {
        TYPE = type
    }

    /**
     * Example with four movies plus a placeholder (size 5): in Search mode, position 4 is the
     * loading row. In grid mode the count is 6, position 0 is the header, positions 1 to 4 are
     * movies and position 5 (== size) is the loading row.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            TYPE == "ROW" -> ROW_TYPE
            TYPE == "Search" -> if (isLoaderIsVisible) {
                (if (position == movieModel.size - 1) LOADING_TYPE else MOVIE_TYPE)
            } else MOVIE_TYPE
            //grid start
            else -> if (position == 0) HEADER_TYPE else if (isLoaderIsVisible) {
                (if (position == movieModel.size) LOADING_TYPE else MOVIE_TYPE)
            } else MOVIE_TYPE

        }
    }


    private var movieModel: ArrayList<Movie> = ArrayList()
    private var favModel: ArrayList<Movie> = ArrayList()
    val movieSubject: PublishSubject<Movie> = PublishSubject.create()
    val favSubject: PublishSubject<Movie> = PublishSubject.create()


    /**
     * Appends to the existing entries; to replace the list, call clear first.
     */
    fun setVideos(vid: List<Movie>) {
        Timber.d("Horizontal Data ${vid.size}")
        for (v in vid) {
            add(v)
        }
        notifyDataSetChanged()
    }

    fun setFavvideo(model: List<Movie>) {
        for (v in model) {
            addFavourite(v)
        }
        notifyDataSetChanged()
    }

    private fun add(vid: Movie) {
        movieModel.add(vid)

    }

    private fun addFavourite(vid: Movie) {
        favModel.add(vid)

    }

    /**
     * It assumes the last entry is the placeholder added by addLoading. The indexed lookup returns
     * null only when the list is empty, in which case nothing is removed or notified.
     */
    fun removeLoading() {
        isLoaderIsVisible = false
        val position = movieModel.size - 1
        val item = movieModel.filterIndexed { index, video -> index == position }.firstOrNull()
        if (item != null) {
            movieModel.removeAt(position)
            // the grid's header row shifts every item down by one
            notifyItemRemoved(if (TYPE == "GRID") position + 1 else position)
        }
    }

    /**
     * A copy of the first movie serves as the placeholder, so the list keeps the Movie type;
     * getItemViewType renders that position as the loading view. In grid mode, the new entry's
     * adapter position is its list index plus one.
     */
    fun addLoading() {
        isLoaderIsVisible = true
        if (movieModel.isNotEmpty()) {
            movieModel.add(movieModel[0])
        }
        notifyItemInserted(if (TYPE == "GRID") movieModel.size else movieModel.size - 1)
    }


    /**
     * The header is built with LoadingViewHolder because it needs no binding. Any unknown view
     * type falls back to the horizontal card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            MOVIE_TYPE -> {
                HVH(LayoutInflater.from(parent.context).inflate(R.layout.grid_movie, parent, false))
            }
            LOADING_TYPE -> {
                LoadingViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
                )
            }
            HEADER_TYPE -> {
                LoadingViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
                )
            }
            ROW_TYPE -> {
                HVH(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.movie_horizontal_item, parent, false)
                )
            }
            else -> {
                HVH(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.movie_horizontal_item, parent, false)
                )
            }
        }
    }

    /**
     * The favourite count ignores the mode, so it never includes the grid header.
     */
    override fun getItemCount(): Int {
        return if (isFavoriteList) {
            favModel.size
        } else {
            if (TYPE == "GRID") {

                movieModel.size + 1
            } else {
                movieModel.size
            }

        }
    }

    /**
     * Header and loading holders are not HVH, so this method skips them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Timber.d("Hori onBind Chnage $position")
        if (holder is HVH) {
            if (!isFavoriteList) {
                if (TYPE == "GRID") {
                    // Subtracting 1 skips the header at position 0.
                    holder.onBind(movieModel[position - 1])
                } else if (TYPE == "ROW") {
                    holder.onBind(movieModel[position])

                } else {
                    holder.onBind(movieModel[position])
                }
            } else {
                holder.onBindFavorite(favModel[position])
                // The listener reads favModel[position] when it is clicked, so it uses the
                // position captured at bind time.
                holder.itemView.setOnClickListener {
                    favSubject.onNext(favModel[position])
                }
            }
        }
    }


    /**
     * Only movies are cleared; favModel and the shared loader flag are left as they are.
     */
    fun clear() {
        movieModel.clear()
        notifyDataSetChanged()
    }


    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    inner class HVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun onBind(vid: Movie) {
            // ROW cards are a third of the screen width minus 20 px, and half the screen width
            // tall; a 1080 px screen gives 340 × 540. The cast requires the view to be inflated
            // with an AppCompatActivity context.
            val displayMetrics = DisplayMetrics()
            (itemView.context as AppCompatActivity).windowManager.defaultDisplay.getMetrics(
                displayMetrics
            )
            val width = displayMetrics.widthPixels
            if (TYPE == "ROW") {
                itemView.findViewById<ConstraintLayout>(R.id.lyMovie).layoutParams =
                    FrameLayout.LayoutParams(width / 3 - 20, (width / 2))
            }

            itemView.findViewById<Label>(R.id.lbMovieName).text = vid.name

            itemView.findViewById<AppCompatImageView>(R.id.ivThumbnil)
                .load("http://media.example/" + vid.media?.file_path + "/" + vid.media?.file_name)
            itemView.setOnClickListener {
                // The listener captures vid, so a recycled view always publishes the movie it was
                // last bound to.
                movieSubject.onNext(vid)
            }
        }

        fun onBind(vid: FavData) {
            itemView.findViewById<Label>(R.id.lbMovieName).text = vid.video_name
            itemView.findViewById<Label>(R.id.lbMovieName).ellipsize = TextUtils.TruncateAt.END
            itemView.findViewById<Label>(R.id.lbMovieName).isSelected = true
            itemView.findViewById<AppCompatImageView>(R.id.ivThumbnil).load(vid.video_pictures)
        }

        /**
         * Like onBind for a Movie, but with no width sizing, with end ellipsis on the name, and
         * with the click set in onBindViewHolder.
         */
        fun onBindFavorite(vid: Movie) {
            itemView.findViewById<Label>(R.id.lbMovieName).text = vid.name
            itemView.findViewById<Label>(R.id.lbMovieName).ellipsize = TextUtils.TruncateAt.END
            itemView.findViewById<Label>(R.id.lbMovieName).isSelected = true

            val media = vid.media
            itemView.findViewById<AppCompatImageView>(R.id.ivThumbnil)
                .load(
                    "http://media.example/" + media?.file_path + "/" + media?.file_name
                )
        }


    }


}
