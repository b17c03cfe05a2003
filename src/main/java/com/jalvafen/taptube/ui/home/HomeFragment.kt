/*
 * Builds the home screen: an auto-cycling image slider, a category row and five horizontal movie
 * rows (popular, action, new, kid, all), plus account checks through AuthViewModel. onCreateView
 * runs its setup once per instance. initComponent creates the adapters and click handlers,
 * initObserver binds each HomeViewModel LiveData to a render method, and initApiCall then requests
 * page 1 of every row. Each render method shows its section only when the result is non-empty, and
 * hides the one shared progress bar. onStart reruns the balance and subscriber checks, whose
 * observers can send the user to the splash or subscribe screen; onResume and onPause switch the
 * activity's logo and drawer.
 */
package com.jalvafen.taptube.ui.home

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.jalvafen.taptube.MainActivity
import com.jalvafen.taptube.R
import com.jalvafen.taptube.ui.auth.AuthViewModel
import com.jalvafen.taptube.ui.auth.AuthViewState
import com.jalvafen.taptube.ui.base.BaseFragment
import com.jalvafen.taptube.ui.base.Label
import com.jalvafen.taptube.ui.home.widgets.CategoryAdapter
import com.jalvafen.taptube.ui.home.widgets.HorizontalVideoAdapter
import com.jalvafen.taptube.ui.home.widgets.SliderAdapter
import com.jalvafen.taptube.ui.web.TubeWebView
import com.jalvafen.taptube.utils.RxUtils
import com.jalvafen.taptube.utils.SharePref
import com.jalvafen.taptube.utils.Utils
import com.jalvafen.taptube.utils.fromHtml
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.show
import com.jalvafen.taptube.utils.toConverted
import com.smarteist.autoimageslider.IndicatorAnimations
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

class HomeFragment : BaseFragment() {

    /**
     * Cached view returned by every later onCreateView call; it is also the root for every
     * findViewById in the render and init methods.
     */
    private lateinit var rootView: View
    private val homeViewModel: HomeViewModel by viewModel()
    private val authViewModel: AuthViewModel by viewModel()
    /**
     * Kept so onPause can close the insufficient-balance dialog if it is still open.
     */
    private var isSufficientDialog : MaterialDialog? = null
    /**
     * Set only when the isNew argument is true; dismissed in onPause and again before the
     * balance-error dialog is shown, so the two never stack.
     */
    private var welcomeDialog : MaterialDialog? = null
    private val sharePref: SharePref by inject()
    /**
     * Holds the five movie-row click subscriptions. It is cleared in onDestroy rather than with
     * the view, which fits the view being reused for the whole fragment lifetime.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Assigned in initComponent; because the render methods call setVideos on these, initComponent
     * must run before initObserver delivers any state.
     */
    private lateinit var popularAdapter: HorizontalVideoAdapter
    private lateinit var actionAdapter: HorizontalVideoAdapter
    private lateinit var newMovieAdapter: HorizontalVideoAdapter
    private lateinit var kidMovieAdapter: HorizontalVideoAdapter
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var allMovieAdapter: HorizontalVideoAdapter

    /**
     * The view is inflated only once per fragment instance and then reused, so adapters, observers,
     * the page-1 fetches and the welcome dialog are not repeated when the fragment comes back from
     * the back stack.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = if (::rootView.isInitialized) rootView else {
        rootView = inflater.inflate(R.layout.fragment_home, container, false)
        initComponent()
        initObserver()
        initApiCall()
        // getBoolean returns false for a missing key, so only an explicit isNew = true shows the
        // welcome dialog.
        if (arguments?.getBoolean("isNew") != null) {
            if (arguments?.getBoolean("isNew") == true) {
                welcomeDialog = MaterialDialog(baseActivity).show {
                    title(text = getString(R.string.lb_success_title).fromHtml().toString())
                    message(text = getString(R.string.welcome_message))
                    positiveButton(text = getString(R.string.btn_close).fromHtml().toString())
                    getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                }
            }
        }
        (activity as? MainActivity)?.toggleToolbar(false)
        rootView
    }

    /**
     * Reverses onResume: the activity logo is hidden and the drawer toggle gets true again when
     * home is no longer in front.
     */
    override fun onPause() {
        super.onPause()
        baseActivity.toggleDrawer(true)
        baseActivity.apply {
            val image = findViewById<AppCompatImageView>(R.id.ivLogo)
            image.hide()
        }
        // Both dialogs were built with baseActivity, so they are closed here to avoid leaving them
        // over other screens.
        if (isSufficientDialog != null) {
            isSufficientDialog?.dismiss()
        }
        if (welcomeDialog != null ) {
            welcomeDialog?.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        baseActivity.apply {
            val image = findViewById<AppCompatImageView>(R.id.ivLogo)
            image.show()
            val label = findViewById<AppCompatTextView>(R.id.lbTitle)
            // Clearing the shared title label leaves only the logo in the toolbar area while home
            // is showing.
            label.text = ""
        }
        baseActivity.toggleDrawer(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A configuration change makes a new instance, so the cached rootView never outlives its
        // activity.
        retainInstance = false
    }

    /**
     * Only the first page of each row is requested. This runs once, because onCreateView skips
     * setup when the view is cached.
     */
    private fun initApiCall() {
        homeViewModel.fetchPopularMovie(1); homeViewModel.fetchActionMovies(1)
        homeViewModel.fetchNewMovies(1); homeViewModel.fetchKidMovie(1)
        homeViewModel.fetchAllMovie(1)
        }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    override fun onStart() {
        super.onStart()
        // The checks run on every onStart, including return from another screen, but are skipped
        // while the stored phone number equals "-".
        if (sharePref.phoneNumber != "-") {
            // Both calls send the same body, a JSON object with the single key "msisdn" set to the
            // stored phone number, built separately for each request.
            authViewModel.checkBalance(Utils.getBody(JSONObject().put("msisdn", sharePref.phoneNumber.toString())))
            authViewModel.checkSubscriber(Utils.getBody(JSONObject().put("msisdn", sharePref.phoneNumber.toString())))
        }
    }

    private fun initObserver() {
        // Observers use the fragment itself as lifecycle owner, so they are registered once
        // together with the cached view and stay active across view recreation.
        homeViewModel.popularMovieStatus.observe(this, Observer { renderPopularMovieStatus(it) })
        homeViewModel.actionMovieStatus.observe(this,  Observer { renderActionMovieStatus(it) })
        homeViewModel.newMoviesStatus.observe(this, Observer { renderNewMovieStatus(it) })
        homeViewModel.kidMovieStatus.observe(this, Observer { renderKidMovie(it) })
        homeViewModel.allStatus.observe(this, Observer { renderAllMovieStatus(it) })
        authViewModel.checkSubscriberStatus.observe(this, Observer {
            // Only a subscriberStatus with isSubscriber false acts: home is removed from the back
            // stack (inclusive) and the splash screen opens. Subscribers and all other states are
            // ignored.
            if (it is AuthViewState.subscriberStatus) {
                if (it.isSubscriber)  else {
                    findNavController().popBackStack(R.id.nav_home , true)
                    findNavController().navigate(R.id.nav_splash)
                }
            }
        })

        authViewModel.checkBalanceStatus.observe(this, Observer {
            when(it){
                is AuthViewState.checkBalanceError -> {
                    welcomeDialog?.dismiss()
                    // Non-cancelable, so the user must pick either continue or log out.
                    isSufficientDialog = MaterialDialog(baseActivity).show {
                        title(text = getString(R.string.lb_error_title).fromHtml().toString())
                        message(text = getString(R.string.lb_insufficient_amount).fromHtml())
                        cancelable(false)
                        positiveButton(text = getString(R.string.lb_continue).fromHtml().toString()){
                            // The dialog is made cancelable again just before dismissing it, so
                            // dismissal is not blocked by the earlier cancelable(false).
                            it.cancelable(true)
                            it.dismiss()
                            val bundle = Bundle()
                            bundle.putString("phone" , sharePref.phoneNumber.toString())
                            bundle.putBoolean("newUserWithWifiOrOther" , true)
                            bundle.putBoolean("notenoughUser",true)
                            // Home is popped inclusive before navigating, so back from the
                            // subscribe screen does not return to this fragment.
                            findNavController().popBackStack(R.id.nav_home , true)
                            findNavController().navigate(R.id.nav_subscribe , bundle)
                        }
                        getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                        negativeButton(text = getString(R.string.lb_logout).fromHtml().toString()){
                            baseActivity.logOut()
                        }
                    }
                }

            }

        })
    }

    /**
     * Handles only this row's error and success states. Loading is handled only by the popular and
     * all-movie renderers, which are the ones that show pbLoading.
     */
    private fun renderNewMovieStatus(viewState: HomeViewState?) {
        when(viewState){
            is HomeViewState.FetchNewMovieError -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
            }
            is HomeViewState.FetchedNewMovie -> {
                // A null or empty list leaves lyNew at its layout's initial visibility, but the
                // progress bar is still hidden.
                if (!viewState.video.video.isNullOrEmpty())  {
                    newMovieAdapter.setVideos(viewState.video.video)
                    rootView.findViewById<ConstraintLayout>(R.id.lyNew).show()
                }
                // pbLoading is shared by all five rows, so whichever row finishes first hides it
                // even while the others are still loading.
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
            }
        }
    }


    /**
     * Same pattern as renderNewMovieStatus, for the action row and lyAction.
     */
    private fun renderActionMovieStatus(viewState: HomeViewState?) {
        when(viewState){
            is HomeViewState.FetchActionMovieError -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
            }
            is HomeViewState.FetchedActionMovie -> {
                if (!viewState.video.video.isNullOrEmpty()) {
                    actionAdapter.setVideos(viewState.video.video)
                    rootView.findViewById<ConstraintLayout>(R.id.lyAction).show()
                }
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
            }
        }
    }

    /**
     * Each row adapter emits the tapped movie on movieSubject. The movie is put into a Bundle as a
     * Serializable under "movie", and the detail screen opens.
     */
    private fun initPopular()  {
        popularAdapter = HorizontalVideoAdapter()
        popularAdapter.movieSubject.compose(RxUtils.applyObservableAsync())
            .subscribe {
                val bundle = Bundle()
                bundle.putSerializable("movie",it)
                findNavController().navigate(R.id.nav_detail,bundle)
            }.addTo(compositeDisposable)
        rootView.findViewById<RecyclerView>(R.id.rvPopular).apply {
            // A span count of 1 with HORIZONTAL orientation lays the items out as a single
            // horizontally scrolling row; every row in this screen uses the same setup.
            layoutManager = GridLayoutManager(baseActivity,1,RecyclerView.HORIZONTAL,false)
            adapter = popularAdapter
        }
    }

    /**
     * Same wiring as initPopular, for rvAll.
     */
    private fun initAllMovie() {
        allMovieAdapter = HorizontalVideoAdapter()
        allMovieAdapter.movieSubject.compose(RxUtils.applyObservableAsync())
            .subscribe {
                val bundle = Bundle()
                bundle.putSerializable("movie",it)
                findNavController().navigate(R.id.nav_detail,bundle)
            }.addTo(compositeDisposable)
        rootView.findViewById<RecyclerView>(R.id.rvAll).apply {
            layoutManager = GridLayoutManager(baseActivity,1,RecyclerView.HORIZONTAL,false)
            adapter = allMovieAdapter
        }
    }

    /**
     * Besides its own success and error states, this renderer shows pbLoading on the shared
     * Loading state.
     */
    private fun renderPopularMovieStatus(viewState: HomeViewState?) {
        when(viewState){
            is HomeViewState.Loading -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).show()
            }
            is HomeViewState.FetchedPopularError -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
            }
            is HomeViewState.FetchedPopularMovie -> {
                if (!viewState.video.video.isNullOrEmpty()) {
                    popularAdapter.setVideos(viewState.video.video)
                    rootView.findViewById<ConstraintLayout>(R.id.lyPopular).show()
                }
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
            }
        }
    }

    /**
     * Also reacts to Loading, so either this row or the popular row can show the progress bar
     * again.
     */
    private fun renderAllMovieStatus(viewState: HomeViewState?){
        when(viewState){
            is HomeViewState.Loading -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).show()
            }
            is HomeViewState.FetchAllMovieError -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
            }
            is HomeViewState.FetchedAllMovie -> {
                // Unlike the other rows, FetchedAllMovie carries the list directly in video, not
                // nested in video.video.
                if (!viewState.video.isNullOrEmpty()) {
                    allMovieAdapter.setVideos(viewState.video)
                    rootView.findViewById<ConstraintLayout>(R.id.lyAll).show()
                }
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
            }
        }
    }

    /**
     * Same pattern as the other renderers, for the kid row and lyKid; Loading is not handled here.
     */
    private fun renderKidMovie(viewState: HomeViewState?) {
        when(viewState){
            is HomeViewState.FetchKidMovieError -> {
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
            }
            is HomeViewState.FetchedKidMovie -> {
                if (!viewState.video.video.isNullOrEmpty()) {
                    kidMovieAdapter.setVideos(viewState.video.video)
                    rootView.findViewById<ConstraintLayout>(R.id.lyKid).show()
                }
                rootView.findViewById<ProgressBar>(R.id.pbLoading).hide()
            }
        }
    }



    private fun initCategory() {
        // The callback receives the tapped category and routes on its id; ids outside 2 to 5 do
        // nothing.
        categoryAdapter = CategoryAdapter(baseActivity) {
            // category ids: 2 favorite, 3 kid, 4 downloads, 5 about
            when(it.id){
                2 -> findNavController().navigate(R.id.nav_favorite)
                3 -> {
                    val bundle = Bundle()
                    // Uses folderId 3, the same value the kid row's see-all label passes, so both
                    // entry points open the same folder.
                    bundle.putInt("folderId",3)
                    bundle.putString("title" , getString(R.string.lb_kid).toConverted())
                    findNavController().navigate(R.id.nav_folder_by_movie,bundle)
                }
                4 -> findNavController().navigate(R.id.nav_download)
                5 -> {
                    val bundle = Bundle()
                    bundle.putString("url" , "http://about.example")
                    // TubeWebView.ABOUT is passed as the type, together with a fixed url and a
                    // title, for the web view screen to read.
                    bundle.putInt("type",TubeWebView.ABOUT)
                    bundle.putString("title" , getString(R.string.lb_about))
                    findNavController().navigate(R.id.nav_webview,bundle)
                }
            }
        }
        categoryAdapter.setCategoryChange(1)
        rootView.findViewById<RecyclerView>(R.id.rvCategory).apply {
            layoutManager = GridLayoutManager(baseActivity,1,RecyclerView.HORIZONTAL,false)
            adapter = categoryAdapter
        }
    }

    /**
     * Must run after rootView is inflated, because every step looks views up in it. The slider
     * advances every 4 seconds once startAutoCycle is called.
     */
    private fun initComponent() {
        val adapter =  SliderAdapter(baseActivity)
        rootView.findViewById<SliderView>(R.id.imageSlider).apply {
            setSliderAdapter(adapter)
            setIndicatorAnimation(IndicatorAnimations.WORM)
            setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
            autoCycleDirection = 2
            setIndicatorSelectedColor(Color.WHITE)
            setIndicatorUnselectedColor(Color.GRAY)
            scrollTimeInSec = 4
            startAutoCycle()
        }
        // These calls assign the lateinit adapters that the render methods later use.
        initPopular()
        initActionMovie()
        initNewMovie()
        initKidMovie()
        initAllMovie()
        initCategory()
        // Each see-all label opens the same folder screen with a different folderId: popular 4,
        // new 2, action 1, kid 3.
        rootView.findViewById<Label>(R.id.lbAll).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("folderId",4)
            bundle.putString("title" , getString(R.string.lb_popular_movie).toConverted())
            findNavController().navigate(R.id.nav_folder_by_movie,bundle)
        }
        rootView.findViewById<Label>(R.id.lbNewAll).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("folderId",2)
            bundle.putString("title" , getString(R.string.lb_new_movie).toConverted())
            findNavController().navigate(R.id.nav_folder_by_movie, bundle)
        }
        rootView.findViewById<Label>(R.id.lbActionAll).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("folderId",1)
            bundle.putString("title" , getString(R.string.lb_action_movie).toConverted())
            findNavController().navigate(R.id.nav_folder_by_movie, bundle)
        }
        // Passes only a title and no folderId, so the folder screen receives this request without
        // that key.
        rootView.findViewById<Label>(R.id.lbMovieNewAll).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("title" , getString(R.string.lb_all_movie).toConverted())
            findNavController().navigate(R.id.nav_folder_by_movie,bundle)
        }
        rootView.findViewById<Label>(R.id.lbKidAll).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("folderId",3)
            bundle.putString("title" , getString(R.string.lb_kid).toConverted())
            findNavController().navigate(R.id.nav_folder_by_movie,bundle)
        }
    }

    /**
     * Same wiring as initPopular, for rvNew.
     */
    private fun initNewMovie() {
        newMovieAdapter = HorizontalVideoAdapter()
        newMovieAdapter.movieSubject.compose(RxUtils.applyObservableAsync())
            .subscribe {
                val bundle = Bundle()
                bundle.putSerializable("movie",it)
                findNavController().navigate(R.id.nav_detail,bundle)
            }.addTo(compositeDisposable)
        rootView.findViewById<RecyclerView>(R.id.rvNew).apply {
            layoutManager = GridLayoutManager(baseActivity,1,RecyclerView.HORIZONTAL,false)
            adapter = newMovieAdapter
        }
    }

    /**
     * Same wiring as initPopular, for rvAction.
     */
    private fun initActionMovie() {
        actionAdapter = HorizontalVideoAdapter()
        actionAdapter.movieSubject.compose(RxUtils.applyObservableAsync())
            .subscribe {
                val bundle = Bundle()
                bundle.putSerializable("movie",it)
                findNavController().navigate(R.id.nav_detail,bundle)
            }.addTo(compositeDisposable)
        rootView.findViewById<RecyclerView>(R.id.rvAction).apply {
            layoutManager = GridLayoutManager(baseActivity,1,RecyclerView.HORIZONTAL,false)
            adapter = actionAdapter
        }
    }

    /**
     * Same wiring as initPopular, for rvKid; its subscription is cleared with the others in
     * onDestroy.
     */
    private fun initKidMovie() {
        kidMovieAdapter = HorizontalVideoAdapter()
        kidMovieAdapter.movieSubject.compose(RxUtils.applyObservableAsync())
            .subscribe {
                val bundle = Bundle()
                bundle.putSerializable("movie",it)
                findNavController().navigate(R.id.nav_detail,bundle)
            }.addTo(compositeDisposable)
        rootView.findViewById<RecyclerView>(R.id.rvKid).apply {
            layoutManager = GridLayoutManager(baseActivity,1,RecyclerView.HORIZONTAL,false)
            adapter = kidMovieAdapter
        }
    }
}
