/*
 * Drives the home screen's movie lists by calling VideoUseCase and pushing each outcome as a
 * HomeViewState into one SingleLiveEvent per list. Each fetch method follows the same path: it may
 * post a loading state, then subscribes to a use-case stream, maps each result to a fetched state
 * and turns any error into an error state. All subscriptions, including the debounced
 * popular-movie trigger set up at construction, go into one CompositeDisposable that is cleared in
 * onCleared. The folder and search fetches pick an initial-load or load-more state from a page
 * number.
 */
package com.jalvafen.taptube.ui.home

import androidx.lifecycle.ViewModel
import com.jalvafen.taptube.usecase.video.VideoUseCase
import com.jalvafen.taptube.utils.RxUtils
import com.jalvafen.taptube.utils.SingleLiveEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import timber.log.Timber

class HomeViewModel(private val videoUseCase: VideoUseCase) : ViewModel() {

    /**
     * Emitting a page number here is the only route from the init pipeline to fetchPopularMovie;
     * calling fetchPopularMovie directly bypasses the debounce.
     */
    val popularSubject: PublishSubject<Int> = PublishSubject.create()
    val popularMovieStatus = SingleLiveEvent<HomeViewState>()
    val actionMovieStatus = SingleLiveEvent<HomeViewState>()
    val newMoviesStatus = SingleLiveEvent<HomeViewState>()
    val folderByMovieStatus = SingleLiveEvent<HomeViewState>()

    val kidMovieStatus = SingleLiveEvent<HomeViewState>()

    val allStatus = SingleLiveEvent<HomeViewState>()

    val searchMovieStatus = SingleLiveEvent<HomeViewState>()


    var page = 1
    /**
     * searchMovie reads this field instead of taking a page argument, so callers must set it
     * before each search; any value above 1 selects the load-more state.
     */
    var searchPage = 1

    private val compositeDisposable = CompositeDisposable()

    init {
        // Debounced so that rapid triggers lead to a single popular-movie fetch
        popularSubject
            .debounce(1, TimeUnit.SECONDS)
            .compose(RxUtils.applyObservableAsync())
            .subscribe {
                // Example: emissions of 1 and then 2 within 400 ms lead to a single call, with 2,
                // one second after the 2 arrives.
                fetchPopularMovie(it)

            }.addTo(compositeDisposable)
    }


    fun fetchPopularMovie(page: Int){
        // Of the fixed-folder fetches, only this one posts a loading state first; the others emit
        // just their fetched or error states.
        popularMovieStatus.postValue(HomeViewState.Loading)
        videoUseCase.getMovies(folderId = 4)
            .distinctUntilChanged()
            .map { popularMovieStatus.setValue(HomeViewState.FetchedPopularMovie(it)) }
            .onErrorReturn {
                popularMovieStatus.setValue(
                    HomeViewState.FetchedPopularError(
                        it
                    )
                )
            }
            .subscribe().addTo(compositeDisposable)
    }

    fun fetchActionMovies(page: Int){
        videoUseCase.getMovies(folderId = 1)
            .distinctUntilChanged()
            .map { actionMovieStatus.setValue(HomeViewState.FetchedActionMovie(it)) }
            .onErrorReturn { actionMovieStatus.setValue(HomeViewState.FetchActionMovieError(it)) }
            .subscribe().addTo(compositeDisposable)
    }

    fun fetchNewMovies(page: Int){
        videoUseCase.getMovies(folderId = 2)
            .distinctUntilChanged()
            .map { newMoviesStatus.setValue(HomeViewState.FetchedNewMovie(it)) }
            .onErrorReturn { newMoviesStatus.setValue(HomeViewState.FetchNewMovieError(it)) }
            .subscribe().addTo(compositeDisposable)
    }


    fun fetchKidMovie(page: Int){
        videoUseCase.getMovies(folderId = 3)
            .distinctUntilChanged()
            .map { kidMovieStatus.setValue(HomeViewState.FetchedKidMovie(it)) }
            .onErrorReturn { kidMovieStatus.setValue(HomeViewState.FetchKidMovieError(it)) }
            .subscribe().addTo(compositeDisposable)
    }

    fun fetchAllMovie(page: Int){
        videoUseCase.getAllMovie()
            .distinctUntilChanged()
            .map { allStatus.setValue(HomeViewState.FetchedAllMovie(it.video)) }
            .onErrorReturn { Timber.d("All Movie Error " + it); allStatus.setValue(HomeViewState.FetchAllMovieError(it)) }
            .subscribe().addTo(compositeDisposable)
    }

    fun getAllMovieWithPagination(page: Int){

        // Any page of 1 or below, including 0 or negatives, counts as a first load; page 2 posts
        // LoadMoreFolderByMovie.
        if (page >1){
            folderByMovieStatus.postValue(HomeViewState.LoadMoreFolderByMovie)
        }else{
            folderByMovieStatus.postValue(HomeViewState.FetchFolderByMovie)
        }

        videoUseCase.getAllMovie()
            .distinctUntilChanged()
            .map { folderByMovieStatus.setValue(HomeViewState.FetchedFolderByMovie(it.video)) }
            .onErrorReturn { folderByMovieStatus.setValue(HomeViewState.FetchFolderByMovieError(it))}
            .subscribe().addTo(compositeDisposable)
    }


    /**
     * Same state flow as getAllMovieWithPagination, but the list comes from getMovies for the
     * given folderId; both methods write to folderByMovieStatus, so one observer receives results
     * from either.
     */
    fun getFolderByMovies(page: Int, folderId: Int){

        if (page >1){
            folderByMovieStatus.postValue(HomeViewState.LoadMoreFolderByMovie)
        }else{
            folderByMovieStatus.postValue(HomeViewState.FetchFolderByMovie)
        }

        videoUseCase.getMovies(folderId = folderId)
            .distinctUntilChanged()
            .map { folderByMovieStatus.setValue(HomeViewState.FetchedFolderByMovie(it.video)) }
            .onErrorReturn { folderByMovieStatus.setValue(HomeViewState.FetchFolderByMovieError(it))}
            .subscribe().addTo(compositeDisposable)

    }

    fun searchMovie(query: String){

        Timber.d("Search Page "+ searchPage)
        if(searchPage > 1){
            searchMovieStatus.postValue(HomeViewState.LoadMoreSearchMovie)
        }else{
            searchMovieStatus.postValue(HomeViewState.FetchSearchMovie)
        }

        // The query and the current searchPage go to the use case; each result's data field
        // becomes FetchedSearchMovie, and distinctUntilChanged drops a result equal to the one
        // before it.
        videoUseCase.searchMovie(query, searchPage)
            .distinctUntilChanged()
            .map { searchMovieStatus.setValue(HomeViewState.FetchedSearchMovie(it.data)) }
            .onErrorReturn { searchMovieStatus.setValue(HomeViewState.FetchSearchMovieEror(it)) }
            .subscribe().addTo(compositeDisposable)
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing disposes every subscription added above, including the debounced trigger from
        // init, so their callbacks stop once the ViewModel is cleared.
        compositeDisposable.clear()
    }


}
