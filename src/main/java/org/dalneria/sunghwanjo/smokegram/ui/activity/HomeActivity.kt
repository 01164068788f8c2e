/*
 * Runs the home screen of a cigarette log backed by the default Realm. It listens to all
 * CigaretteLog results and, on each change, redraws the counts, comparisons and reports, and
 * broadcasts to the widget. onCreate wires things up in a set order, ending with an ongoing
 * notification and a one-second timer that refreshes that notification and the time-based texts on
 * the main thread. A signed-in Google user can upload the whole log as one JSON string to Firebase
 * Realtime Database under an md5 of their email, or download it, merging by creation time and then
 * clearing the server copy. onDestroy cancels the timer, removes the Realm listener and closes the
 * Realm.
 */
package org.dalneria.sunghwanjo.smokegram.ui.activity

import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.romainpiel.shimmer.Shimmer

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.kotlin.createObject
import io.realm.kotlin.where

import it.neokree.materialtabs.MaterialTab
import it.neokree.materialtabs.MaterialTabListener

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.activity_home.*

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.format.DateTimeFormat
import org.dalneria.sunghwanjo.smokegram.R
import org.dalneria.sunghwanjo.smokegram.SmokegramWidgetProvider
import org.dalneria.sunghwanjo.smokegram.constants.PreferencesValue
import org.dalneria.sunghwanjo.smokegram.model.CigaretteLog
import org.dalneria.sunghwanjo.smokegram.ui.adapter.CigaretteLogAdapter
import org.dalneria.sunghwanjo.smokegram.util.AppStorage
import org.dalneria.sunghwanjo.smokegram.util.CigaretteLogManager
import org.dalneria.sunghwanjo.smokegram.util.CurrentDateProviderManager
import org.dalneria.sunghwanjo.smokegram.util.md5
import org.solovyev.android.views.llm.DividerItemDecoration
import org.solovyev.android.views.llm.LinearLayoutManager

/**
 * Main Activity
 */

class HomeActivity : AppCompatActivity() {
    companion object {
        /**
         * Serves twice: as the request code for the Google sign-in activity and as the id of the
         * ongoing notification, so every notify with it replaces the one already shown.
         */
        private const val RC_SIGN_IN = 2074
        /**
         * Intent extra key checked in onResume and onNewIntent; when true it only shows a toast.
         */
        const val SHOW_SETTING = "showsetting"
    }

    private lateinit var notificationManager: NotificationManager
    /**
     * Null until showNotificationBar assigns it, so updateNotificationBar does nothing before
     * then.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Delegates.notNull makes any read before initializeRealm throw IllegalStateException;
     * ClearCigaretteLogsTransaction also reads it.
     */
    var realm: Realm by Delegates.notNull()
    private var realmListener: RealmChangeListener<RealmResults<CigaretteLog>> by Delegates.notNull()
    /**
     * The results the listener is added to, held so they stay alive and the same object loses it.
     */
    private var cigaretteLogs: RealmResults<CigaretteLog> by Delegates.notNull()
    /**
     * Replaced each time initializeCigaretteLogAdapter runs, for example after a date is picked;
     * its itemCount is the count shown on screen.
     */
    var cigaretteLogAdapter: CigaretteLogAdapter by Delegates.notNull()
        private set
    var datePickerDialog: DatePickerDialog? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Set in onCreateOptionsMenu; while null, the safe calls in updateAccountUI leave the menu
     * untouched.
     */
    private var menu: Menu? = null
    private var mGoogleSignInClient: GoogleSignInClient by Delegates.notNull()
    private var lastSignedInAccount: GoogleSignInAccount? = null
    private lateinit var auth: FirebaseAuth
    private lateinit var gson: Gson
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var timer: Timer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(homeToolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        nestedScrollView.isSmoothScrollingEnabled = true
        firebaseAnalytics = Firebase.analytics

        // Must come first: the adapter, refreshView and checkWriteReview all read realm, and
        // refreshView also reads cigaretteLogAdapter, so the adapter has to exist before
        // refreshView.
        initializeRealm()
        initializeCigaretteLogAdapter()
        refreshDateView()
        refreshView()
        initializeFab()
        initializeChartSection()
        checkWriteReview()

        btnCalendar.setOnClickListener {
            // standardDate is the day being viewed, and the picker opens on it.
            val standardDate = CurrentDateProviderManager.standardDate
            // DatePickerDialog months are zero-based, joda months are one-based
            datePickerDialog = DatePickerDialog(this@HomeActivity, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                CurrentDateProviderManager.standardDate = DateTime(year, month + 1, dayOfMonth, 0, 0, 0)
                // After a pick, the adapter is rebuilt for the new day, the date label and counts
                // are redrawn, and the chart pager gets a fresh adapter so its pages follow the
                // date. Tab 0 is then reselected.
                initializeCigaretteLogAdapter()
                refreshDateView()
                refreshView()
                graphViewPager.adapter = GraphPagerAdapter(supportFragmentManager, resources.getStringArray(R.array.chart_title))
                tabHost.setSelectedNavigationItem(0)

                // The non-smoking time card and the yesterday comparison appear only when the
                // viewed day is today.
                when {
                    CurrentDateProviderManager.isToday -> {
                        nonSmokingTimeCard.visibility = View.VISIBLE
                        compareYesterday.visibility = View.VISIBLE
                    }
                    else -> {
                        nonSmokingTimeCard.visibility = View.GONE
                        compareYesterday.visibility = View.GONE
                    }
                }
            }, standardDate.year, standardDate.monthOfYear - 1, standardDate.dayOfMonth)

            // maxDate set to today keeps a future day from being chosen.
            datePickerDialog?.let { picker ->
                picker.datePicker.maxDate = CurrentDateProviderManager.today.toDate().time
                picker.show()
            }
        }

        // auth and gson are lateinit and are read by onCreateOptionsMenu, upload and download, so
        // this has to run inside onCreate.
        initializeGoogleSign()

        MobileAds.initialize(this@HomeActivity) {}

        val adRequest = AdRequest.Builder().build()
        val appStorage = AppStorage(this@HomeActivity)
        // The banner loads only when removing ads has not been bought; otherwise it is hidden.
        // onResume hides it too if the purchase happens later.
        if (!appStorage.purchasedRemoveAds()) {
            adView.loadAd(adRequest)
            // The listener only logs load success or the error code.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    Log.d("Ads", "onAdLoaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    Log.d("Ads", "onAdFailedToLoad $errorCode")
                }
            }
        } else {
            adView.visibility = View.GONE
        }

        // initialize mInterstitialAd
        mInterstitialAd = InterstitialAd(this@HomeActivity)
        mInterstitialAd.adUnitId = getString(R.string.interstitial_ad_unit_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        // Loads the next interstitial as soon as one is closed, so showInterstitialAd has a ready
        // ad next time. The load happens whether or not ads were bought, and showInterstitialAd
        // checks the purchase.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }

        // Runs before registerTimer so the timer's updates find a builder; updateNotificationBar
        // skips quietly while it is null.
        showNotificationBar()

        registerTimer()

        upgrade_pro_version.setOnClickListener {
            goToInfoActivity()
        }
    }

    /**
     * The ID token requested with default_web_client_id is what handleSignInResult exchanges for a
     * Firebase credential. The same method also builds the Gson used for upload and download.
     */
    internal fun initializeGoogleSign() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this@HomeActivity)
        auth = FirebaseAuth.getInstance()

        val gsonBuilder = GsonBuilder()
        // Reads a Date as a JSON number of epoch milliseconds, so 1500000000000 becomes
        // Date(1500000000000). A non-primitive element makes asJsonPrimitive throw.
        gsonBuilder.registerTypeAdapter(Date::class.java, JsonDeserializer<Date> { json, _, _ ->
            val jsonAsNumber = json.asJsonPrimitive
            val millisecs = jsonAsNumber.asLong
            Date(millisecs)
        })
        // Mirrors the deserializer, so CigaretteLog.created survives an upload and a later
        // download unchanged.
        gsonBuilder.registerTypeAdapter(Date::class.java, JsonSerializer<Date> { src, _, _ ->
            JsonPrimitive(src.time)  // Convert java.util.Date to milliseconds
        })

        gson = gsonBuilder.create()
    }

    /**
     * The Timer runs on its own thread, but views and the notification are updated from the main
     * thread, so each tick is posted to a main-looper Handler. Delay 0 and period 1000 mean a
     * first run right away and then one per second; fixed rate runs missed ticks back to back
     * after a stall. onDestroy cancels it.
     */
    private fun registerTimer() {
        val task = object : TimerTask() {
            // Bound to the main looper whatever thread builds the task, so posted runnables always
            // run on the UI thread.
            private val mHandler = Handler(Looper.getMainLooper())

            override fun run() {
                mHandler.post(object : Runnable {
                    override fun run() {
                        updateNotificationBar()
                        renewCountCompareYesterday()
                        renewNonSmokingTime()
                    }
                })
            }
        }
        timer = Timer()
        timer.scheduleAtFixedRate(task, 0, 1000)
    }

    private fun showNotificationBar() {

        // From Android O a notification only shows on an existing channel, so the channel with id
        // "smokegram" is created first. Creating one that already exists does not recreate it.
        // Before O the channel id passed to NotificationCompat.Builder is ignored, so both
        // branches build the same builder.
        notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notification channel
            NotificationChannel("smokegram", "smokegram_notification", NotificationManager.IMPORTANCE_DEFAULT).apply {
                // No badge and no sound for the channel, since the notification is reissued every
                // second.
                setShowBadge(false)
                setSound(null, null)
            }.also {
                notificationManager.createNotificationChannel(it)
            }

            NotificationCompat.Builder(this@HomeActivity, "smokegram")
        } else {
            NotificationCompat.Builder(this@HomeActivity, "smokegram")
        }

        notificationBuilder?.let {
            it.setSmallIcon(android.R.drawable.ic_menu_view)
            // Fills the title and text before the first build, so the notification never appears
            // empty.
            getNotificationContents(it)

            // Uses the activity's own intent, so tapping the notification reopens HomeActivity.
            val reply = PendingIntent.getActivity(
                    this@HomeActivity,
                    0,
                    intent,
                    0
            )

            val notification = it.setSmallIcon(R.drawable.ic_smoking)
                    .setColor(ContextCompat.getColor(this@HomeActivity, R.color.colorPrimary))
                    .setContentIntent(reply)
                    .setSound(null)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build()
            // defaults at 0 turns off default sound, vibration and lights, and FLAG_NO_CLEAR keeps
            // "clear all" from removing the notification. Both are assigned after build().
            notification.defaults = 0
            notification.flags = Notification.FLAG_NO_CLEAR
            notificationManager.notify(RC_SIGN_IN, notification)
        }

    }

    /**
     * Called every second by the timer. It rebuilds from the same builder with fresh texts and
     * reposts under the same id, so the notification updates in place rather than stacking.
     */
    fun updateNotificationBar() {
        notificationBuilder?.let { builder ->
            getNotificationContents(builder)

            val notification = builder.build()
            notificationManager.notify(RC_SIGN_IN, notification)
        }
    }

    private fun getNotificationContents(builder: NotificationCompat.Builder) {
        val currentCount = CigaretteLogManager.currentCount
        val nonSmokingTimeText = CigaretteLogManager.getNonSmokingTimeText(this@HomeActivity)

        val differenceFromYesterday = CigaretteLogManager.betweenCurrentFromYesterday
        // Only a negative difference uses the "fewer" wording: -3 gives the fewer format with 3,
        // while 0 and positive values use the "more" format, for example 0 with 0.
        val compareString = if (differenceFromYesterday < 0) {
            getString(R.string.fewer_than_yesterday_short_format, Math.abs(differenceFromYesterday))
        } else {
            getString(R.string.more_than_yesterday_short_format, Math.abs(differenceFromYesterday))
        }

        builder.setContentTitle(getString(R.string.notification_bar_title, currentCount, nonSmokingTimeText))
        builder.setContentText(compareString)
    }

    override fun onResume() {
        super.onResume()

        // Redraws on return to the screen, for example after a purchase in AppInfoActivity, so the
        // banner can be hidden and the reports shown.
        refreshDateView()
        refreshView()

        // Reads the intent that started the activity. onNewIntent does not call setIntent, so a
        // later intent's extra is seen only there.
        if (intent.getBooleanExtra(SHOW_SETTING, false)) {
            Toast.makeText(this@HomeActivity, "Setting!", Toast.LENGTH_SHORT).show()
        }

        val appStorage = AppStorage(this@HomeActivity)
        if (appStorage.purchasedRemoveAds()) {
            adView.visibility = View.GONE
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.getBooleanExtra(SHOW_SETTING, false) == true) {
            Toast.makeText(this@HomeActivity, "Setting!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * With no user (the default), only sign-in is offered. With a user, one read of
     * /smokegram/<md5 of email> decides the data menus: a stored String shows download and hides
     * upload, and an absent one does the reverse. A cancelled read leaves both items as they were.
     */
    fun updateAccountUI(currentUser: FirebaseUser? = null) {
        if (currentUser == null) {
            menu?.findItem(R.id.sign_in_menu)?.isVisible = true
            menu?.findItem(R.id.user_menu)?.isVisible = false
        } else {

            val database = FirebaseDatabase.getInstance()
            val myRef = database.getReference("smokegram")
            currentUser.email?.let {
                myRef.child(it.md5()).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // getValue returns null when the node is absent or holds no String.
                        val haveData = dataSnapshot.getValue(String::class.java) != null
                        menu?.findItem(R.id.download_menu)?.isVisible = haveData
                        menu?.findItem(R.id.upload_menu)?.isVisible = !haveData
                    }

                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                })
            }

            menu?.findItem(R.id.sign_in_menu)?.isVisible = false
            val userMenu = menu?.findItem(R.id.user_menu)
            userMenu?.isVisible = true

            // getDrawableFromUrl blocks on the network, so it runs on a plain thread and only the
            // icon assignment goes back to the UI thread. The photo URL is taken from
            // auth.currentUser when the thread runs, not from the parameter.
            Thread(Runnable {
                val drawable = getDrawableFromUrl(auth.currentUser?.photoUrl)
                runOnUiThread {
                    userMenu?.icon = drawable
                }
            }).start()
        }
    }

    /**
     * Blocking call. A null url or any IO error, such as an unknown host, yields the default
     * account icon.
     */
    fun getDrawableFromUrl(url: Uri?): Drawable? {
        if (url == null) {
            return ContextCompat.getDrawable(this, R.drawable.ic_account_circle_black_24dp)
        }

        return try {
            val connection = URL(url.toString()).openConnection() as HttpURLConnection
            connection.connect()
            val input: InputStream = connection.inputStream

            // use closes the stream even if decoding throws.
            val bitmap = input.use { BitmapFactory.decodeStream(it) }
            connection.disconnect()
            BitmapDrawable(resources, bitmap)
        } catch (e: IOException) {
            ContextCompat.getDrawable(this, R.drawable.ic_account_circle_black_24dp)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Stored before updateAccountUI so that its findItem calls reach the just-inflated items.
        // This runs after onCreate, so auth is already set.
        this.menu = menu
        menuInflater.inflate(R.menu.home_menu, menu)

        updateAccountUI(auth.currentUser)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.info_menu -> {
                goToInfoActivity()
                true
            }
            R.id.share_menu -> {
                clickShareMenu()
                true
            }
            R.id.sign_in_menu -> {
                // The result comes back through onActivityResult under RC_SIGN_IN.
                val signInIntent = mGoogleSignInClient.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN)
                true
            }
            R.id.download_menu -> {
                // The interstitial is shown right away while the Firebase read and the merge carry
                // on asynchronously.
                downloadAllData()

                showInterstitialAd()
                true
            }
            R.id.upload_menu -> {
                uploadAllData()

                showInterstitialAd()
                true
            }
            R.id.sign_out_menu -> {
                signOut()
                true
            }
            R.id.remove_ads_menu -> {
                goToInfoActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Nothing is queued: without a loaded ad, or once ads are bought, the call does nothing.
     */
    private fun showInterstitialAd() {
        val appStorage = AppStorage(this@HomeActivity)
        if (!appStorage.purchasedRemoveAds()) {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        }
    }

    private fun signOut() {
        // Firebase sign-out happens only if Google sign-out succeeded. The menu is redrawn either
        // way from auth.currentUser, so a failed sign-out keeps the user menu.
        mGoogleSignInClient.signOut().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                auth.signOut()
            }

            updateAccountUI(auth.currentUser)
        }
    }

    /**
     * Does nothing without a signed-in user with an email. Each upload overwrites the earlier one
     * under the same md5 key.
     */
    private fun uploadAllData() {
        val currentUser = auth.currentUser
        currentUser?.let { user ->
            user.email?.let { email ->

                val database = FirebaseDatabase.getInstance()
                val myRef = database.getReference("smokegram")

                // copyFromRealm gives unmanaged objects whose fields hold the values, which Gson's
                // reflective field access needs.
                val list = realm.copyFromRealm(realm.where<CigaretteLog>().findAll())
                // The whole list is stored as one JSON string, not a database tree;
                // downloadAllData reads it back with getValue(String).
                val json = gson.toJson(list)

                myRef.child(email.md5()).setValue(json, object : DatabaseReference.CompletionListener {
                    override fun onComplete(e: DatabaseError?, ref: DatabaseReference) {

                        if (e != null) {
                            Toast.makeText(this@HomeActivity, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@HomeActivity, getString(R.string.upload_success), Toast.LENGTH_SHORT).show()
                            // Re-reading the node now finds data, so the menu switches from upload
                            // to download.
                            updateAccountUI(auth.currentUser)
                        }
                    }
                })
            }
        }
    }

    /**
     * When no string is stored under the key, nothing happens and no toast appears. Downloaded ids
     * are discarded and only created is kept. Each log is added only if no local log has exactly
     * the same created time, which makes repeated downloads idempotent.
     */
    private fun downloadAllData() {
        val currentUser = auth.currentUser
        currentUser?.let { user ->
            user.email?.let { email ->

                val database = FirebaseDatabase.getInstance()
                val myRef = database.getReference("smokegram")

                myRef.child(email.md5()).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        dataSnapshot.getValue(String::class.java)?.let {
                            val downloadedList = gson.fromJson<Array<CigaretteLog>>(it, Array<CigaretteLog>::class.java).toList()

                            realm.executeTransactionAsync({ tempRealm ->
                                downloadedList.map {
                                    // Matching is by exact created timestamp, so a log whose time
                                    // differs by one millisecond counts as new.
                                    val sameTimeLogs = tempRealm.where<CigaretteLog>()
                                            .equalTo("created", it.created)
                                            .findAll()

                                    if (sameTimeLogs.size == 0) {
                                        // max is re-queried for each added log, so local ids 1 to
                                        // 5 plus three new logs give ids 6, 7 and 8. On an empty
                                        // table max is null, so the first id is 1.
                                        val currMaxId = (tempRealm.where<CigaretteLog>().max("id") ?: 0).toLong()
                                        tempRealm.createObject<CigaretteLog>(currMaxId + 1).apply {
                                            created = it.created
                                        }
                                    }
                                }
                            }, {
                                // The success callback runs back on the calling main thread, so
                                // views can be touched. No error callback is passed, so if the
                                // merge fails this block is skipped and the server copy stays.
                                cigaretteLogAdapter.refreshFromRealm()
                                refreshView()

                                // The server copy is cleared only once the local merge has
                                // succeeded.
                                myRef.child(email.md5()).setValue(null)
                                Toast.makeText(this@HomeActivity, getString(R.string.download_success), Toast.LENGTH_SHORT).show()
                                // With the node cleared, the menu switches back to upload.
                                updateAccountUI(auth.currentUser)
                            })
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        Toast.makeText(this@HomeActivity, getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
    }

    private fun clickShareMenu() {
        val intent = Intent()
        intent.let { sendIntent ->
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject))
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text))
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)))
    }

    private fun goToInfoActivity() {
        startActivity(Intent(this@HomeActivity, AppInfoActivity::class.java))
    }

    private fun checkWriteReview() {
        // The first log is whichever object Realm returns first, with no sort applied.
        realm.executeTransaction {
            val cigaretteLog = it.where<CigaretteLog>().findFirst()
            if (cigaretteLog != null) {
                val createdDate = DateTime(cigaretteLog.created).toLocalDate()
                val currentDate = CurrentDateProviderManager.standardDate.toLocalDate()
                val diffDays = Days.daysBetween(createdDate, currentDate)

                // The prompt appears when that log is more than 7 days before the viewed date, so
                // 8 days qualifies and 7 does not.
                if (diffDays.days > 7) {
                    val pref = this@HomeActivity.getSharedPreferences(PreferencesValue.PREF_NAME, Context.MODE_PRIVATE)
                    val writeReviewPlaystore = pref.getBoolean(PreferencesValue.REVIEW_PLAYSTORE, false)
                    // The flag is saved before the dialog opens, so the review prompt is offered
                    // at most once per install's preferences, whatever the user answers.
                    if (!writeReviewPlaystore) {
                        val e = pref.edit()
                        e.putBoolean(PreferencesValue.REVIEW_PLAYSTORE, true)
                        e.apply()

                        writeReviewPlaystore()
                    }

                    // Logged on every start where the 7-day condition holds, even after the prompt
                    // has been shown.
                    firebaseAnalytics.logEvent("days7") {
                        param("hello", "world")
                    }
                }
            }
        }
    }

    private fun writeReviewPlaystore() {
        MaterialDialog.Builder(this)
                .content(R.string.review_content)
                .positiveText(R.string.review_agree)
                .onPositive { _, _ ->
                    val goToMarket = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.dalneria.sunghwanjo.smokegram"))
                    startActivity(goToMarket)
                }
                .negativeText(R.string.review_disagree)
                .show()
    }

    fun refreshDateView() {
        // Prints a zero-padded year, month and day separated by ". ".
        val dateFormatter = DateTimeFormat.forPattern("yyyy. MM. dd")
        todayDate.text = dateFormatter.print(CurrentDateProviderManager.standardDate)
    }

    /**
     * Each tap stores one new log. Its id is max+1, or 1 when the table is empty, and the adapter
     * is updated inside the same transaction. The change listener redraws too, so refreshView runs
     * again at the end.
     */
    private fun initializeFab() {
        fab.setOnClickListener {

            realm.executeTransaction { tempRealm ->
                val currMaxId = tempRealm.where<CigaretteLog>().max("id")?.toLong() ?: 0
                val cigaretteLog = tempRealm.createObject<CigaretteLog>(currMaxId + 1)
                // When viewing a past day, the log gets that day with the current hour and minute,
                // so a tap at 14:35 stores that day at 14:35. Seconds and milliseconds come from
                // standardDate, which the picker sets to 0.
                if (CurrentDateProviderManager.isToday) {
                    cigaretteLog.created = DateTime.now().toDate()
                    cigaretteLogAdapter.addItem(cigaretteLog)
                } else {
                    val currentDate = CurrentDateProviderManager.standardDate
                    // Joda DateTime is immutable: setCopy returns new values, and standardDate is
                    // left unchanged.
                    currentDate.apply {
                        val currentTime = DateTime.now()
                        val currentTimeHourOfDay = hourOfDay().setCopy(currentTime.hourOfDay)
                        val currentTimeMinuteOfHours = currentTimeHourOfDay.minuteOfHour().setCopy(currentTime.minuteOfHour)
                        cigaretteLog.created = currentTimeMinuteOfHours.toDate()
                    }

                    cigaretteLogAdapter.addItem(cigaretteLog, true)
                }
            }

            // Animates the count once over 700 ms.
            Shimmer().setRepeatCount(0)
                    .setDuration(700)
                    .setStartDelay(0)
                    .start(numberOfCigarette)

            refreshView()
        }
    }

    /**
     * Pager and tabs stay in step both ways: a swipe selects the tab, and a tab selection moves
     * the pager. The tabs are built once from the adapter's count. The date picker later swaps in
     * a new adapter built from the same title array, so the counts still match.
     */
    fun initializeChartSection() {
        val fragmentManager = supportFragmentManager
        val chartTitle = resources.getStringArray(R.array.chart_title)
        val adapter = GraphPagerAdapter(fragmentManager, chartTitle)

        graphViewPager.adapter = adapter
        graphViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                tabHost.setSelectedNavigationItem(position)
            }
        })

        for (i in 0 until adapter.count) {
            tabHost.addTab(tabHost.newTab()
                    .setText(adapter.getPageTitle(i).toString())
                    .setTabListener(object : MaterialTabListener {
                        override fun onTabSelected(tab: MaterialTab) {
                            graphViewPager.currentItem = tab.position
                        }

                        override fun onTabReselected(tab: MaterialTab) {}
                        override fun onTabUnselected(tab: MaterialTab) {}
                    }))
        }
    }

    fun initializeCigaretteLogAdapter() {
        // Rebuilt on every date change, so the adapter reads logs for the current standardDate
        // when refreshFromRealm runs below.
        cigaretteLogAdapter = CigaretteLogAdapter(applicationContext, realm, fragmentManager)
        cigaretteLogAdapter.setItemRemovedListener(object : CigaretteLogAdapter.OnItemRemovedListener {
            override fun onItemClickRemoved(itemId: Long) {
                refreshView()
            }
        })

        cigaretteLogRecyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false).apply {
            // This layout manager is given a fixed child height, item plus divider, so the list
            // can be measured in full inside the scroll view.
            setChildSize(resources.getDimensionPixelSize(R.dimen.list_item_height) + resources.getDimensionPixelSize(R.dimen.list_item_divider_height))
        }
        // Lets the outer NestedScrollView scroll the whole page instead of the list scrolling by
        // itself.
        cigaretteLogRecyclerView.isNestedScrollingEnabled = false

        // This method runs again after each date pick, so the check stops dividers from stacking
        // up.
        if (cigaretteLogRecyclerView.itemDecorationCount == 0) {
            cigaretteLogRecyclerView.addItemDecoration(DividerItemDecoration(this@HomeActivity, null))
        }
        cigaretteLogRecyclerView.adapter = cigaretteLogAdapter
        cigaretteLogAdapter.refreshFromRealm()
    }

    fun refreshView() {

        // Shows the number of logs the adapter holds for the viewed day.
        numberOfCigarette.text = cigaretteLogAdapter.itemCount.toString()
        renewCountCompareYesterday()
        renewNonSmokingTime()

        refreshReports()
    }

    private fun refreshReports() {
        val appStorage = AppStorage(this@HomeActivity)

        // The upgrade card shows only until removing ads is bought, and the reports below are
        // filled only after that purchase.
        if (!appStorage.purchasedRemoveAds()) {
            upgrade_pro_version.visibility = View.VISIBLE
        } else {
            upgrade_pro_version.visibility = View.GONE
        }

        if (appStorage.purchasedRemoveAds()) {
            val today = CurrentDateProviderManager.today

            // thisWeek
            val thisWeekAmount = CigaretteLogManager.thisWeekCount
            val lastWeekAmount = CigaretteLogManager.lastWeekCount
            // Integer division truncates. Joda's dayOfWeek runs from 1 (Monday) to 7, so 20 logs
            // on a Wednesday give 20 / 3 = 6, and the divisor is never zero.
            val thisWeekAverage = thisWeekAmount / today.dayOfWeek().get()
            val lastWeekAverage = lastWeekAmount / 7

            invalidateReportView(thisWeekValue, thisWeekValueDiff, thisWeekAmount, lastWeekAmount)
            invalidateReportView(thisWeekAvgValue, thisWeekAvgValueDiff, thisWeekAverage, lastWeekAverage)

            // thisMonth
            val lastMonth = today.minusMonths(1)
            val thisMonthAmount = CigaretteLogManager.thisMonthCount
            val lastMonthAmount = CigaretteLogManager.lastMonthCount
            // Divides by the days elapsed this month (25 logs on the 10th give 2) and, for last
            // month, by that month's length from dayOfMonth().maximumValue, such as 28 or 31.
            val thisMonthAverage = thisMonthAmount / today.dayOfMonth().get()
            val lastMonthAverage = lastMonthAmount / lastMonth.dayOfMonth().maximumValue

            invalidateReportView(thisMonthValue, thisMonthValueDiff, thisMonthAmount, lastMonthAmount)
            invalidateReportView(thisMonthAvgValue, thisMonthAvgValueDiff, thisMonthAverage, lastMonthAverage)
        }
    }

    /**
     * A positive difference shows as "+n" in the primary color. Zero or negative shows the plain
     * number, for example "0" or "-2".
     */
    private fun invalidateReportView(view: TextView, diffView: TextView, thisCount: Int, lastCount: Int) {
        view.text = thisCount.toString()
        val diff = thisCount - lastCount
        if (diff > 0) {
            diffView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            diffView.text = "+$diff"
        } else {
            diffView.text = diff.toString()
        }
    }

    fun renewNonSmokingTime() {
        nonSmokingTime.text = CigaretteLogManager.getNonSmokingTimeText(applicationContext)
    }

    fun renewCountCompareYesterday() {
        val differenceFromYesterday = CigaretteLogManager.betweenCurrentFromYesterday
        compareYesterday.text = if (differenceFromYesterday < 0) {
            getString(R.string.fewer_than_yesterday_format, Math.abs(differenceFromYesterday))
        } else {
            getString(R.string.more_than_yesterday_format, Math.abs(differenceFromYesterday))
        }

        // Zero and fewer than yesterday use softBlack; only more than yesterday uses the primary
        // color.
        if (differenceFromYesterday <= 0) {
            compareYesterday.setTextColor(ContextCompat.getColor(this@HomeActivity, R.color.softBlack))
        } else {
            compareYesterday.setTextColor(ContextCompat.getColor(this@HomeActivity, R.color.colorPrimary))
        }
    }

    private fun initializeRealm() {
        // The default instance belongs to the main thread, which has the looper that change
        // listeners need.
        realm = Realm.getDefaultInstance()

        realmListener = RealmChangeListener {
            refreshView()
            // Tells the home-screen widget provider that the log data changed.
            val intent = Intent(SmokegramWidgetProvider.ACTION_DATA_CHANGED)
            applicationContext.sendBroadcast(intent)
        }

        cigaretteLogs = realm.where<CigaretteLog>().findAll()
        cigaretteLogs.addChangeListener(realmListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        // The listener is removed before the Realm is closed.
        cigaretteLogs.removeChangeListener(realmListener)
        realm.close()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the Google sign-in result is handled here.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }

    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which resets the
            // menu to signed-out.
            val account = completedTask.getResult(ApiException::class.java)
            val credential = GoogleAuthProvider.getCredential(account?.idToken, null)
            // The listener is tied to the activity, so it is dropped when the activity stops. The
            // menu is redrawn on success and failure, and failure also shows a toast.
            auth.signInWithCredential(credential)
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            updateAccountUI(auth.currentUser)
                        } else {
                            Toast.makeText(this@HomeActivity, getString(R.string.sign_in_failed), Toast.LENGTH_SHORT).show()
                            updateAccountUI(auth.currentUser)
                        }
                    }

        } catch (e: ApiException) {
            Log.w("TAG", "signInResult:failed code=" + e.statusCode)
            updateAccountUI()
        }
    }
}
