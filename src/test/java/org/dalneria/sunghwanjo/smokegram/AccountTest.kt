/*
 * Tests Google sign-in, sign-out, upload and download of cigarette logs through the home screen's
 * toolbar menu, against a Firebase database node keyed by the MD5 of the test email. Before each
 * test it signs out and deletes that node, so every test starts signed out with no server copy.
 * The helpers drive the menu and then idle the main looper, so menu visibility and toasts reflect
 * the finished work before assertions run. signIn answers the sign-in request that the menu
 * started, with or without an account email. serverValue reads the node once and hands back
 * whatever the listener delivered before it returned.
 */
package org.dalneria.sunghwanjo.smokegram

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.dalneria.sunghwanjo.smokegram.ui.activity.HomeActivity
import org.dalneria.sunghwanjo.smokegram.util.md5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

class AccountTest : SmokegramTest() {
    private val email = "smoker@example.com"
    /**
     * A getter, so each use builds a fresh reference to smokegram/<md5 of email>.
     */
    private val server get() = FirebaseDatabase.getInstance().getReference("smokegram").child(email.md5())

    @Before
    fun signedOutWithEmptyServer() {
        FirebaseAuth.getInstance().signOut()
        // Writing null removes the node, so a test only sees server data that it or the app wrote.
        server.setValue(null)
    }

    private fun HomeActivity.visible(item: Int) = findViewById<Toolbar>(R.id.homeToolbar).menu.findItem(item).isVisible

    private fun HomeActivity.click(item: Int) {
        shadowOf(this).clickMenuItem(item)
        // Menu clicks post work to the main looper, so the looper is drained before any visibility
        // check.
        idle()
    }

    /** Picks the menu's sign-in item and answers the sign-in screen with the account (or none). */
    private fun HomeActivity.signIn(account: String?) {
        click(R.id.sign_in_menu)
        // The menu's sign-in item starts an activity for a result; answering with that same intent
        // lets the activity match its request code.
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().apply { account?.let { putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, it) } })
        idle()
    }

    private fun serverValue(): String? {
        var value: String? = null
        // The listener fills value from a closure, and the method returns right after registering
        // it, so the result is only what was delivered synchronously.
        server.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                value = dataSnapshot.getValue(String::class.java)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        return value
    }

    @Test
    fun signInWithChosenAccountShowsUserMenuAndSignOutBringsSignInBack() {
        val home = startHome()
        assertTrue(home.visible(R.id.sign_in_menu))

        home.signIn(email)
        assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
        assertFalse(home.visible(R.id.sign_in_menu))
        assertTrue(home.visible(R.id.user_menu))
        assertTrue(home.visible(R.id.upload_menu))
        assertFalse(home.visible(R.id.download_menu))

        home.click(R.id.sign_out_menu)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(home.visible(R.id.sign_in_menu))
        assertFalse(home.visible(R.id.user_menu))

        // Binding port 0 picks a free port, and use closes the socket again, so nothing listens
        // there and the request fails; a drawable must still come back.
        val refusingPort = ServerSocket(0).use { it.localPort }
        assertNotNull(home.getDrawableFromUrl(Uri.parse("http://localhost:$refusingPort/photo.png")))
    }

    @Test
    fun signInWithNoAccountChosenKeepsSignInItem() {
        val home = startHome()
        home.signIn(null)

        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(home.visible(R.id.sign_in_menu))
        assertFalse(home.visible(R.id.user_menu))
    }

    @Test
    fun uploadStoresLogsAsJsonUnderMd5OfEmailThenOffersDownloadAndShowsInterstitial() {
        // withMillis sets the whole instant, so this log's created time is epoch millisecond 1500,
        // which appears verbatim in the uploaded JSON.
        log(now.withMillis(1500))
        val home = startHome()
        home.signIn(email)
        home.click(R.id.upload_menu)

        assertEquals("""[{"id":1,"created":1500}]""", serverValue())
        assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast())
        assertTrue(home.visible(R.id.download_menu))
        assertFalse(home.visible(R.id.upload_menu))
        // The interstitial shown after an upload surfaces here as an AlertDialog.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }

    @Test
    fun downloadMergesNewLogsWithFollowingIdsAndClearsServerCopy() {
        log(now.withMillis(1000))
        log(now.withMillis(2000))
        // The server holds an entry at 2000, matching the second local log, and one at 3000. The
        // 2000 entry is not added twice, and the 3000 entry becomes id 3, following the local ids
        // rather than the server's 9.
        server.setValue("""[{"id":1,"created":2000},{"id":9,"created":3000}]""")
        val home = startHome()
        home.signIn(email)
        assertTrue(home.visible(R.id.download_menu))
        // Clicked without idling, so the server copy is still present and no toast exists until
        // the posted download work runs.
        shadowOf(home).clickMenuItem(R.id.download_menu)
        assertNotNull(serverValue())
        assertNull(ShadowToast.getTextOfLatestToast())
        idle()

        assertEquals(listOf(1L to 1000L, 2L to 2000L, 3L to 3000L), logs().map { it.id to it.created!!.time })
        assertNull(serverValue())
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast())
        assertTrue(home.visible(R.id.upload_menu))
    }

    @Test
    fun noInterstitialAfterUploadOnceAdsWereBought() {
        // The purchase flag is stored before the home screen starts, which is what suppresses the
        // interstitial.
        buyAdRemoval()
        val home = startHome()
        home.signIn(email)
        home.click(R.id.upload_menu)

        assertNull(ShadowDialog.getLatestDialog())
    }
}
