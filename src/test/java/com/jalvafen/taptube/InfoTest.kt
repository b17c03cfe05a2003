/*
 * Opens the terms, FAQ, about and contact screens through MainActivity.loadUrl and checks the text
 * they show and the links they fire. The info helper always passes the same URL and title and
 * varies only the type (1 terms, 2 FAQ, 3 about, 4 contact) and the hide flag. The opened helper
 * takes the next intent recorded by the activity's shadow, asserts that it is ACTION_VIEW and
 * returns its data. Each call therefore consumes one started intent.
 */
package com.jalvafen.taptube

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.jalvafen.taptube.ui.base.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The terms, FAQ, about and contact screens. */
@RunWith(RobolectricTestRunner::class)
class InfoTest : AppTest() {

    private fun MainActivity.info(type: Int, hide: Boolean = false): BaseFragment {
        loadUrl("http://streaming.example/faq", type, "Info", hide)
        idle()
        return screen()
    }

    private fun BaseFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun MainActivity.opened(): String = shadowOf(this).nextStartedActivity.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        it.dataString!!
    }

    @Test
    fun termsAndFaqShowServerText() {
        val activity = launch()
        val terms = activity.info(1)
        waitFor("terms") { terms.text(R.id.lbWeb).isNotEmpty() }
        assertTrue(terms.text(R.id.lbWeb).contains("The daily plan renews every day"))
        val faq = activity.info(2)
        waitFor("faq") { faq.text(R.id.lbWeb).isNotEmpty() }
        assertTrue(faq.text(R.id.lbWeb).contains("How do I stop?"))

        // With the server stopped, a new terms screen shows an error text and leaves the web text
        // empty.
        server.stop()
        val failed = activity.info(1)
        waitFor("error") { failed.text(R.id.lbError).isNotEmpty() }
        assertEquals("", failed.text(R.id.lbWeb))
    }

    @Test
    fun aboutOpensStoreLinksWithFallback() {
        // The about screen is first opened while the server is down, so the store button uses its
        // built-in link.
        server.stop()
        val activity = launch()
        val offline = activity.info(3)
        offline.requireView().findViewById<View>(R.id.appStore).performClick()
        assertEquals("http://www.films.example", activity.opened())

        server = standin.StandInServer(server.port).start()
        val about = activity.info(3)
        // The server's links arrive asynchronously. Each attempt clicks and consumes one intent,
        // so the loop keeps clicking until the server's link comes out.
        waitFor("the server's links") {
            about.requireView().findViewById<View>(R.id.googlePlayStore).performClick()
            activity.opened() == "http://play.example/taptube"
        }
        about.requireView().findViewById<View>(R.id.appStore).performClick()
        assertEquals("http://apps.example/taptube", activity.opened())
    }

    @Test
    fun contactOpensLinksAndSendsCompleteForm() {
        val activity = launch()
        val contact = activity.info(4, hide = true)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // With hide true, the account menu item is hidden on the contact screen.
        assertFalse(menu.findItem(R.id.action_account).isVisible)

        contact.requireView().findViewById<View>(R.id.lbFbLink).performClick()
        assertEquals(app.getString(R.string.lb_fb_link), activity.opened())
        contact.requireView().findViewById<View>(R.id.lbWebLink).performClick()
        assertEquals(app.getString(R.string.lb_web_link), activity.opened())

        val fields = listOf(R.id.edName, R.id.edEmail, R.id.edPhone, R.id.edReason, R.id.edMessage)
        // Every field except message is filled, so send must post nothing. The sleep and idle give
        // any request time to reach the server before the test checks that none arrived.
        fields.dropLast(1).forEach { contact.requireView().findViewById<EditText>(it).setText("x") }
        contact.requireView().findViewById<View>(R.id.btnSend).performClick()
        Thread.sleep(300)
        idle()
        assertTrue(server.helpForms.isEmpty())

        contact.requireView().findViewById<EditText>(R.id.edMessage).setText("Hello")
        contact.requireView().findViewById<View>(R.id.btnSend).performClick()
        // Once message is filled, the form reaches the server, and its subject is the x typed into
        // one of the other fields.
        assertEquals(app.getString(R.string.form_submitted), dialogMessage())
        assertEquals("Hello", server.helpForms.single().get("message").asString)
        assertEquals("x", server.helpForms.single().get("subject").asString)

        // With the server down, the same complete form now ends in the submit-error dialog.
        server.stop()
        contact.requireView().findViewById<View>(R.id.btnSend).performClick()
        waitFor("error") { dialogMessage() == app.getString(R.string.form_submit_error) }
    }
}
