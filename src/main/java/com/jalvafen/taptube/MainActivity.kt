/*
 * Hosts the app's navigation graph inside a drawer layout and routes drawer labels, toolbar menu
 * items and the search field to navigation destinations. onCreate wires the views, toolbar and
 * click handlers, then sends non-empty search text into searchSubject and observes
 * authViewModel.unSubscribeStatus to show progress and result dialogs. The stored phone number
 * works as a session marker: "-" means signed out, so startup skips the splash destination for any
 * other value, and both logOut and a successful unsubscribe write "-" back. Fragments call the
 * public helpers to hide the toolbar, lock the drawer, block touches, open web pages and enqueue
 * downloads. initView must run before setUpToolbar and before any use of navController.
 */
package com.jalvafen.taptube

import android.app.DownloadManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import java.io.File
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.jalvafen.data.model.movie.VideoData
import com.jalvafen.taptube.ui.auth.AuthViewModel
import com.jalvafen.taptube.ui.auth.AuthViewState
import com.jalvafen.taptube.ui.web.TubeWebView
import com.jalvafen.taptube.utils.NoPaddingMenuItem
import com.jalvafen.taptube.utils.SharePref
import com.jalvafen.taptube.utils.collapse
import com.jalvafen.taptube.utils.expand
import com.jalvafen.taptube.utils.fromHtml
import com.jalvafen.taptube.utils.hide
import com.jalvafen.taptube.utils.show
import com.jalvafen.taptube.utils.toConverted
import com.google.android.material.navigation.NavigationView
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.android.ext.android.getKoin
import org.koin.android.viewmodel.ext.android.getViewModel
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Invoked by onPermissionsGranted once a permission request succeeds; while it is null, a
     * grant triggers nothing.
     */
    private var downoadCallback: (() -> Unit)? = null

    /**
     * Resolved lazily from Koin's root scope; its phoneNumber is the session marker read in
     * onCreate and reset to "-" by logOut and by a successful unsubscribe.
     */
    private val sharePref: SharePref by lazy { getKoin().rootScope.get<SharePref>() }
    /**
     * Created on first access through Koin and scoped to this activity, so its unSubscribeStatus
     * observed in onCreate belongs to this screen.
     */
    private val authViewModel: AuthViewModel by lazy { getViewModel<AuthViewModel>() }

    private lateinit var toolbar: Toolbar

    private lateinit var appBarConfiguration: AppBarConfiguration

    lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
    /**
     * Public so hosted fragments can navigate with it; assigned in initView and fetched again in
     * onSupportNavigateUp.
     */
    lateinit var navController: NavController
    /**
     * Read only by onCreateOptionsMenu: the exact value "hide" makes every inflated item
     * invisible, and any other value leaves them as inflated. A change applies the next time the
     * options menu is created.
     */
    var mState: String = "show"

    /**
     * Mirrors whether lyCategory is expanded; it starts false to match the collapse() call in
     * onCreate.
     */
    private var isCategoryOpened = false

    /**
     * Shows the settings dialog only when a permission is permanently denied, because the system
     * will no longer prompt for it. An ordinary denial does nothing.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        downoadCallback?.let {
            it()
        }
    }

    /**
     * Passing the result to EasyPermissions is what dispatches to onPermissionsGranted or
     * onPermissionsDenied above.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Hands the transfer to the system DownloadManager, which runs it outside this activity; this
     * method returns at once and reports no progress or failure. The notification title is
     * model.name, and the file lands in the app's external Downloads directory.
     */
    fun downloadFile(model: VideoData, url: String) {

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadUri = Uri.parse(url)
        val request = DownloadManager.Request(downloadUri)
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or
                DownloadManager.Request.NETWORK_MOBILE)
            .setAllowedOverRoaming(false)
            .setTitle(model.name)
            .setDestinationInExternalFilesDir(this,
                Environment.DIRECTORY_DOWNLOADS, File(model.name).name + ".mp4")
        // The download id returned by enqueue is not kept, so this class cannot query or cancel
        // the download later.
        manager.enqueue(request)

    }

    /**
     * Emits each non-empty search text. A PublishSubject delivers only to subscribers present at
     * emission, so a subscriber that attaches later does not see earlier queries.
     */
    var searchSubject = PublishSubject.create<String>()
    fun toggleToolbar(hide: Boolean) {
        if (hide)
            // GONE rather than INVISIBLE, so the layout also reclaims the toolbar's space.
            toolbar.visibility = View.GONE
        else
            toolbar.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
        setUpToolbar()

        initClick()

        val layout = findViewById<ConstraintLayout>(R.id.lyCategory)

        // The category list starts collapsed, which matches isCategoryOpened being false.
        layout.collapse()

        edSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                // Clearing the field emits nothing, so subscribers keep the last non-empty query
                // they received.
                if (text != null && text.isNotEmpty()) {
                    searchSubject.onNext(text.toString())
                }
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // observe(this, ...) ties delivery to this activity's lifecycle: updates arrive only while
        // it is at least started, and the observer is removed on destroy.
        authViewModel.unSubscribeStatus.observe(this, Observer { state ->
            when (state) {
                is AuthViewState.Loading -> {
                    pbLoading.show()
                }

                is AuthViewState.unSubscribed -> {
                    pbLoading.hide()
                    MaterialDialog(this).show {
                        title(text = getString(R.string.lb_success_title).fromHtml().toString())
                        message(text = getString(R.string.lb_success_unsubscribe_message)
                            .fromHtml().toString())
                        positiveButton(text = getString(R.string.btn_close).fromHtml())
                        {
                            // Popping nav_home inclusively before going to splash means Back
                            // cannot return to the signed-in screens.
                            navController.popBackStack(R.id.nav_home, true)
                            navController.navigate(R.id.nav_splash)
                        }
                        getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                        // Writing "-" marks the session as signed out, so the check at the end of
                        // onCreate keeps the next launch on the splash destination.
                        sharePref.phoneNumber = "-"
                    }

                }
                is AuthViewState.unSubscribedError -> {
                    pbLoading.hide()
                    MaterialDialog(this).show {
                        title(text = getString(R.string.lb_error_title).fromHtml().toString())
                        // Falls back to the generic string when the error carries no localized
                        // message.
                        message(text = state.error.localizedMessage ?: getString(R.string.lb_unknown_error))
                        getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
                    }
                }
            }
        })

        // Any stored value other than "-" counts as signed in. Splash is popped inclusively before
        // opening home, so Back from home leaves the app instead of returning to splash.
        if (!sharePref.phoneNumber.equals("-")) {
            navController.popBackStack(R.id.nav_splash, true)
            navController.navigate(R.id.nav_home)
        }
    }

    private fun initView() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        navView = findViewById<NavigationView>(R.id.nav_view)
        navController = findNavController(R.id.nav_host_fragment)
    }

    private fun setUpToolbar() {
        setSupportActionBar(toolbar)
        // nav_home and nav_gallery are top-level destinations, so they show the drawer icon
        // instead of an up arrow. The fallback returns false, so when the graph cannot navigate
        // up, onSupportNavigateUp defers to super.
        appBarConfiguration =
            AppBarConfiguration.Builder(setOf(R.id.nav_home, R.id.nav_gallery))
                .setDrawerLayout(drawerLayout)
                .setFallbackOnNavigateUpListener { false }
                .build()
        // The title is cleared before wiring, and setupActionBarWithNavController then sets it
        // from each destination's label.
        toolbar.title = null
        setupActionBarWithNavController(navController, appBarConfiguration)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // With mState "hide", every item is hidden, yet the action views below are still wired, so
        // the items work again once they are shown.
        if (mState == "hide") {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.isVisible = false
            }
        }

        // Each of the three items uses a NoPaddingMenuItem as its action view. setMenuData gives
        // that view the menu and its own item id.
        val itemLogOut = menu.findItem(R.id.action_logout)
        val logoutView = itemLogOut.actionView as NoPaddingMenuItem
        logoutView.setMenuData(menu, R.id.action_logout)
        val itemProfile = menu.findItem(R.id.action_account)
        val accountView = itemProfile.actionView as NoPaddingMenuItem
        accountView.setMenuData(menu, R.id.action_account)

        val itemSearch = menu.findItem(R.id.action_search)
        val searchView = itemSearch.actionView as NoPaddingMenuItem
        searchView.setMenuData(menu, R.id.action_search)

        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration)
            || super.onSupportNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_account -> {
                // The destination check stops a second copy of the same screen from being pushed
                // when it is already showing.
                if (navController.currentDestination?.id != R.id.nav_user)
                    navController.navigate(R.id.nav_user)
            }
            R.id.action_logout -> {
                logOut()
            }
            R.id.action_search -> {
                if (navController.currentDestination?.id != R.id.nav_search)
                    navController.navigate(R.id.nav_search)
            }
        }

        // Always defers to super, so the return value is super's even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only pops navigation when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches. Every call with true needs a
     * matching call with false, or the screen stays unresponsive.
     */
    fun toggleInteraction(isDisable: Boolean) {
        if (isDisable)
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        else
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * Opens nav_webview with the arguments bundled under the keys "url", "type", "title" and
     * "hide". hideAction defaults to false.
     */
    fun loadUrl(url: String, type: Int, title: String, hideAction: Boolean = false) {
        navController.navigate(
            R.id.nav_webview,
            bundleOf("url" to url, "type" to type, "title" to title, "hide" to hideAction)
        )
    }

    /**
     * Resets the session marker, drops nav_home and everything above it from the back stack, opens
     * nav_macg and closes the drawer. Drawer and menu logout both use this method.
     */
    fun logOut() {
        sharePref.phoneNumber = "-"
        navController.popBackStack(R.id.nav_home, true)
        navController.navigate(R.id.nav_macg)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Drawer handlers. Most navigate and then close the drawer. lbLogout relies on logOut to close
     * it, lbStopSubscribe leaves it open, and lbAllMovie only toggles the category list.
     */
    private fun initClick() {
        // The four information labels load the same URL and differ only in the TubeWebView type
        // constant and the title passed to loadUrl.
        lbRule.setOnClickListener {
            loadUrl(
                "http://streaming.example/faq",
                TubeWebView.TERM_AND_CONDITION,
                getString(R.string.lb_rule)
            )
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        lbFaq.setOnClickListener {
            loadUrl(
                "http://streaming.example/faq",
                TubeWebView.FAQ,
                getString(R.string.lb_question)
            )
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        lbAbout.setOnClickListener {
            loadUrl(
                "http://streaming.example/faq",
                TubeWebView.ABOUT,
                getString(R.string.lb_about)
            )
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        lbHelp.setOnClickListener {
            loadUrl(
                "http://streaming.example/faq",
                TubeWebView.CONTACT,
                getString(R.string.lb_contact)
            )
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        lbMain.setOnClickListener {
            if (navController.currentDestination?.id != R.id.nav_home)
                navController.navigate(R.id.nav_home)
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        lbAccount.setOnClickListener {
            if (navController.currentDestination?.id != R.id.nav_user)
                navController.navigate(R.id.nav_user)
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        lbFavorite.setOnClickListener {
            if (navController.currentDestination?.id != R.id.nav_favorite)
                navController.navigate(R.id.nav_favorite)
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        lbLogout.setOnClickListener {
            logOut()
        }
        lbDownload.setOnClickListener {
            if (navController.currentDestination?.id != R.id.nav_download)
                navController.navigate(R.id.nav_download)
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        // Category list
        lbAllMovie.setOnClickListener {
            // Toggles the category list: each tap flips isCategoryOpened and expands or collapses
            // lyCategory to match.
            if (!isCategoryOpened) {
                isCategoryOpened = true
                lyCategory.expand()
            } else {
                isCategoryOpened = false
                lyCategory.collapse()
            }
        }
        // The category labels all open nav_folder_by_movie with a folderId and a converted title.
        // Unlike the labels above, they skip the current-destination check, so repeated taps push
        // repeated entries.
        lbPopular.setOnClickListener {
            navController.navigate(
                R.id.nav_folder_by_movie,
                bundleOf(
                    "folderId" to 4,
                    "title" to getString(R.string.lb_popular_movie).toConverted()
                )
            )
            drawerLayout.closeDrawer(GravityCompat.START)
        }

        lbNewMovie.setOnClickListener {
            navController.navigate(
                R.id.nav_folder_by_movie,
                bundleOf(
                    "folderId" to 2,
                    "title" to getString(R.string.lb_new_movie).toConverted()
                )
            )
            drawerLayout.closeDrawer(GravityCompat.START)
        }

        lbActionMovie.setOnClickListener {
            navController.navigate(
                R.id.nav_folder_by_movie,
                bundleOf(
                    "folderId" to 1,
                    "title" to getString(R.string.lb_action_movie).toConverted()
                )
            )
            drawerLayout.closeDrawer(GravityCompat.START)
        }

        lbKidMovie.setOnClickListener {
            navController.navigate(
                R.id.nav_folder_by_movie, bundleOf(
                    "folderId" to 3,
                    "title" to getString(R.string.lb_kid).toConverted()
                )
            )
            drawerLayout.closeDrawer(GravityCompat.START)
        }

        // Only navigates; the drawer stays open, and stopServivce closes it if it is called.
        lbStopSubscribe.setOnClickListener {
            navController.navigate(R.id.nav_stop_service)
        }
    }

    /**
     * Closes the drawer and asks for confirmation. Confirming calls unSubscribe with the current
     * epoch milliseconds as a string, and the outcome arrives through the unSubscribeStatus
     * observer set up in onCreate. Cancel only dismisses the dialog.
     */
    fun stopServivce() {
        drawerLayout.closeDrawer(GravityCompat.START)
        MaterialDialog(this).show {
            title(text = getString(R.string.lb_error_title).fromHtml().toString())
            message(text = getString(R.string.lb_stop_message).fromHtml())
            negativeButton(text = getString(R.string.btn_cancel).fromHtml().toString())
            positiveButton(text = getString(R.string.btn_confirm).fromHtml().toString()) {
                authViewModel.unSubscribe(System.currentTimeMillis().toString())
            }
            getActionButton(WhichButton.POSITIVE).updateTextColor(Color.WHITE)
        }
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer closed and blocks swipe-to-open. LOCK_MODE_UNLOCKED
     * restores normal behavior.
     */
    fun toggleDrawer(isLock: Boolean) {

        if (!isLock) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

    }

    companion object {
        private const val RC_FILE_READ_WRITE = 1002
    }
}
