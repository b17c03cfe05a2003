/*
 * Base for the grid screens. onCreateView inflates the list layout and passes false to
 * toggleToolbar. It then puts a new HorizontalVideoAdapter into a two-column grid and calls the
 * subclass's load(). load observes a ViewModel and reports back through showLoading, showMovies
 * and showError. A tap from either of the adapter's subjects opens the detail screen with the
 * tapped item as the "movie" argument.
 */
package com.jalvafen.taptube.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvafen.data.model.movie.Movie
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.home.widgets.HorizontalVideoAdapter
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.show
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * A grid of movies; a tap opens the movie's detail screen.
 */
abstract class MovieListFragment : BaseFragment() {
    protected lateinit var rootView: View
    protected lateinit var movieAdapter: HorizontalVideoAdapter
    private val compositeDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_movie_list, container, false)
        baseActivity.toggleToolbar(false)
        movieAdapter = HorizontalVideoAdapter()
        // Both subjects are merged so that a tap on a movie or on its favorite control opens the
        // same detail screen.
        Observable.merge(movieAdapter.movieSubject, movieAdapter.favSubject).subscribe {
            findNavController().navigate(R.id.nav_detail, bundleOf("movie" to it))
        }.addTo(compositeDisposable)
        rootView.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = GridLayoutManager(baseActivity, 2)
            adapter = movieAdapter
        }
        // load runs last because subclasses use rootView and movieAdapter, which are lateinit and
        // must be assigned first.
        load()
        return rootView
    }

    abstract fun load()

    protected fun showLoading() {
        rootView.findViewById<ProgressBar>(R.id.pbLoading).show()
    }

    protected fun showMovies(movies: List<Movie>) {
        rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
        rootView.findViewById<Label>(R.id.lbError).hide()
        // A favorites list is set without clearing. Any other list is cleared first, so each new
        // result replaces the previous one.
        if (movieAdapter.isFavoriteList) {
            movieAdapter.setFavvideo(movies)
        } else {
            movieAdapter.clear()
            movieAdapter.setVideos(movies)
        }
    }

    protected fun showError(error: Throwable) {
        rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
        rootView.findViewById<Label>(R.id.lbError).apply {
            text = error.localizedMessage
            show()
        }
    }

    override fun onDestroyView() {
        // clear() is used rather than dispose() so that the same composite still accepts
        // subscriptions if the view is created again while the fragment lives.
        compositeDisposable.clear()
        super.onDestroyView()
    }
}
