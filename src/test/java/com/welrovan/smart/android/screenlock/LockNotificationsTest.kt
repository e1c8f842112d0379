/*
 * Robolectric tests for the lock screen's notification list. Each test feeds notifications through
 * a shadowed NLService, then brings up a lock window and reads its RecyclerView or ListView. setUp
 * makes NLService an enabled listener, creates the "msg" channel, installs two labelled packages
 * and connects the listener. post adds a notification to the shadow's active set and calls
 * onNotificationPosted, and showLock connects the lock service and turns the screen off. The
 * listener and service fields are shared with tearDown, which destroys the lock service before it
 * disconnects and destroys the listener.
 */
package com.welrovan.smart.android.screenlock

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.screenlock.LockTestSupport.app
import com.welrovan.smart.android.screenlock.LockTestSupport.click
import com.welrovan.smart.android.screenlock.LockTestSupport.connect
import com.welrovan.smart.android.screenlock.LockTestSupport.idle
import com.welrovan.smart.android.screenlock.LockTestSupport.layout
import com.welrovan.smart.android.screenlock.LockTestSupport.lockWindow
import com.welrovan.smart.android.screenlock.LockTestSupport.screenOff
import com.welrovan.smart.android.screenlock.LockTestSupport.setting
import com.welrovan.smart.android.screenlock.LockTestSupport.swipe
import com.welrovan.smart.android.screenlock.LockTestSupport.waitFor
import com.welrovan.smart.android.screenlock.locker.ServiceLayout
import com.welrovan.smart.android.settings.ui.ThemesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.shadows.ShadowNotificationListenerService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Notifications on the lock screen, fed by the notification listener: grouped by app, opened after unlock, dismissed, hidden; the legacy host's list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LockNotificationsTest {
    /**
     * A fresh controller is built in each setUp. The nl getter reads its service instance on every
     * access.
     */
    private lateinit var listener: ServiceController<NLService>
    /**
     * This stays null unless a test shows a lock. showLock overwrites it, so a test that shows two
     * locks must destroy the first one itself.
     */
    private var service: ServiceController<*>? = null
    private val nl get() = listener.get()

    @Before
    fun setUp() {
        // Listing NLService's flattened component under enabled_notification_listeners marks it as
        // an enabled listener. This runs before the listener is built.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NLService::class.java).flattenToString())
        // post builds every notification on channel id "msg", so that channel has to exist first.
        app.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("msg", "Messages", NotificationManager.IMPORTANCE_DEFAULT))
        // Both posting packages are installed with a nonLocalizedLabel, so the package manager can
        // resolve them and return their labels.
        for ((pack, label) in listOf("com.example.chat" to "Chat", "com.example.mail" to "Mail")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pack
                applicationInfo = ApplicationInfo().apply { packageName = pack; nonLocalizedLabel = label }
            })
        }
        listener = Robolectric.buildService(NLService::class.java).create()
        // create() alone does not deliver the connect callback, so the test calls it by hand
        // before any post.
        nl.onListenerConnected()
    }

    @After
    fun tearDown() {
        service?.destroy()
        nl.onListenerDisconnected()
        listener.destroy()
    }

    /**
     * The default intent uses id as both the request code and the action suffix, so each id gets
     * its own PendingIntent. For example, id 1 opens "com.example.OPEN_1". secret picks
     * VISIBILITY_SECRET; otherwise the notification is VISIBILITY_PRIVATE.
     */
    private fun post(pack: String, id: Int, title: String, text: String, secret: Boolean = false,
                     open: PendingIntent = PendingIntent.getActivity(app, id, Intent("com.example.OPEN_$id"), PendingIntent.FLAG_MUTABLE)): String {
        val notification = Notification.Builder(app, "msg").setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title).setContentText(text).setContentIntent(open)
            .setVisibility(if (secret) Notification.VISIBILITY_SECRET else Notification.VISIBILITY_PRIVATE).build()
        // The shadow returns the key of the added notification. last picks the newest active entry
        // with that key, and that entry is passed to onNotificationPosted.
        val key = Shadow.extract<ShadowNotificationListenerService>(nl).addActiveNotification(pack, id, notification)
        nl.onNotificationPosted(nl.activeNotifications.last { it.key == key })
        return key
    }

    /**
     * beforeScreenOff runs on the connected service before the screen goes off. This lets a test
     * prepare that service's system services, such as a media controller.
     */
    private fun showLock(beforeScreenOff: (android.app.Service) -> Unit = {}): Pair<ServiceLayout, RecyclerView> {
        service = connect().also { beforeScreenOff(it.get() as android.app.Service) }
        // The !! fails the test at once if turning the screen off produced no lock window.
        val lock = screenOff()!!
        // The short idle and the layout pass let the list bind its view holders before the test
        // reads positions.
        idle(100)
        layout(lock)
        return lock to lock.findViewById(R.id.recycler_lock_notifications)
    }

    /**
     * Maps each adapter position to its view type. As the tests assert, 0 is the music card, 1 an
     * app header and 2 a notification row.
     */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }

    @Test
    fun groupedByAppAndATapOpensTheNotificationAfterUnlock() {
        // The key of Ann's notification is kept so the test can check it was cancelled after the
        // tap.
        val key = post("com.example.chat", 1, "Ann", "Hello")
        post("com.example.mail", 2, "Invoice", "Your invoice")
        post("com.example.chat", 3, "Bob", "Lunch?")
        val (lock, list) = showLock()
        // header, two chat rows, header, one mail row
        assertEquals(listOf(1, 2, 2, 1, 2), rows(list))
        // Reposting chat id 3 replaces Bob's row instead of adding one, so the count stays at 5
        // and only the text changes.
        post("com.example.chat", 3, "Bob", "Lunch at one?")
        idle()
        layout(lock)
        assertEquals(5, list.adapter!!.itemCount)
        // mapNotNull drops header rows, which have no messageTextView.
        val texts = (0 until 5).mapNotNull { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView?>(R.id.messageTextView)?.text }
        assertTrue(texts.toString(), texts.contains("Lunch at one?"))

        // Position 1 is the first chat row, Ann with id 1. Tapping it should remove the lock
        // window, fire OPEN_1 and cancel that notification.
        click(list.findViewHolderForAdapterPosition(1)!!.itemView)
        assertNull(lockWindow())
        assertEquals("com.example.OPEN_1", shadowOf(app).nextStartedActivity.action)
        assertTrue(nl.activeNotifications.none { it.key == key })
    }

    @Test
    fun anImmutableNotificationIntentOpensItsActivityOnce() {
        // The intent has an explicit component and FLAG_IMMUTABLE, so the started activity is
        // checked by class name rather than by action.
        val open = PendingIntent.getActivity(app, 7, Intent(app, ThemesActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        post("com.example.chat", 7, "Ann", "Hello", open = open)
        val (_, list) = showLock()
        click(list.findViewHolderForAdapterPosition(1)!!.itemView)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ThemesActivity::class.java.name, started.component!!.className)
        // The system calls back once send has started the activity.
        shadowOf(open).callLastOnFinished(Intent(started), 0, null, null)
        idle()
        // After the finished callback, no second start may follow.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun swipeDismissesAndClearAllClears() {
        post("com.example.chat", 1, "Ann", "Hello")
        post("com.example.mail", 2, "Invoice", "Your invoice")
        val (lock, list) = showLock()
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        // The swipe starts at 80% of the row's width, at its vertical centre, and moves left by
        // 70% of the width. This dismisses Ann's chat row.
        swipe(list, row.width * 0.8f, row.top + row.height / 2f, -row.width * 0.7f, 0f)
        idle(1000)
        assertEquals(listOf("com.example.mail"), nl.activeNotifications.map { it.packageName })
        // Only Mail's header and row remain: [1, 2].
        assertEquals(listOf(1, 2), rows(list))

        click(lock.findViewById(R.id.im_clear_all_notification))
        assertTrue(nl.activeNotifications.isEmpty())
    }

    @Test
    fun contentIsHiddenBySettingAndForSecretNotifications() {
        post("com.example.chat", 1, "Ann", "Hello", secret = true)
        post("com.example.mail", 2, "Invoice", "Your invoice")
        val (_, list) = showLock()
        fun shown(pos: Int) = list.findViewHolderForAdapterPosition(pos)!!.itemView
            .findViewById<View>(R.id.messageTextView).visibility == View.VISIBLE
        // Position 1 is the secret chat row, where the text is hidden. Position 3 is the private
        // mail row, where the text is shown.
        assertEquals(listOf(false, true), listOf(1, 3).map { shown(it) })
        // The first lock service is destroyed before showLock replaces the field.
        service?.destroy()

        // With hiding on, even the private mail notification loses its text.
        setting.setNotificationHideEnabled(true)
        val (_, hidden) = showLock()
        assertEquals(listOf(false, false), listOf(1, 3).map {
            hidden.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.messageTextView).visibility == View.VISIBLE
        })
    }

    @Test
    fun playingMusicShowsTheMusicCardFirst() {
        val session = MediaSession(app, "player")
        val player = session.controller
        shadowOf(player).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000).build())
        // Playback is playing from 30,000 ms at speed 1.
        shadowOf(player).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 30_000, 1f).build())
        post("com.example.chat", 1, "Ann", "Hello")
        // The controller is added to the lock service's own MediaSessionManager shadow before the
        // screen goes off, so the card can find it.
        val (_, list) = showLock { lockService ->
            Shadow.extract<ShadowMediaSessionManager>(lockService.getSystemService(MediaSessionManager::class.java))
                .addController(player)
        }
        assertEquals(listOf(0, 1, 2), rows(list))
        val card = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Song", card.findViewById<TextView>(R.id.track_title).text)
        assertEquals("Band", card.findViewById<TextView>(R.id.artist_name).text)
        // The screen-on broadcast followed by 3 s of idling should advance the elapsed time from
        // 30 s to 33 s at speed 1, which shows as "00:33".
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle(3000)
        assertEquals("00:33", card.findViewById<TextView>(R.id.time_start).text)
        session.release()
    }

    /** Below API 22: ScreenRecieverService starts LockService on screen off, whose list shows the newest first. */
    @Test
    fun legacyServicesShowTheLockWithTheNewestNotificationFirst() {
        // A, B and C are posted in that order with ids 1 to 3, so the newest-first list reads C,
        // B, A.
        for ((id, title) in listOf(1 to "A", 2 to "B", 3 to "C")) post("com.example.chat", id, title, "text")
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val receiver = Robolectric.buildService(ScreenRecieverService::class.java).create()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(LockService::class.java.name, started.component!!.className)
        // The service intent captured from the receiver is passed to LockService so it starts as
        // the receiver asked.
        service = Robolectric.buildService(LockService::class.java, started).create().startCommand(0, 1)
        waitFor { lockWindow() != null }
        val lock = lockWindow()!!
        layout(lock)
        val list = lock.findViewById<ListView>(R.id.list_noti)
        fun titles() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as NTBean).title }
        // The list can fill after the window appears, so the test waits for three entries.
        waitFor { list.adapter.count == 3 }
        assertEquals(listOf("C", "B", "A"), titles())
        // Reposting id 1 replaces A instead of adding an entry. A2 goes to the top and the list
        // stays at three.
        post("com.example.chat", 1, "A2", "again")
        waitFor { titles().first() == "A2" }
        assertEquals(listOf("A2", "C", "B"), titles())

        // An upward swipe from 80% of the height, over 60% of it, unlocks. The window goes away
        // and the service stops itself.
        swipe(lock, lock.width / 2f, lock.height * 0.8f, 0f, -lock.height * 0.6f)
        assertNull(lockWindow())
        assertTrue(shadowOf(service!!.get() as android.app.Service).isStoppedBySelf)
        receiver.destroy()
    }

    @Test
    fun legacyLockServiceStoppedWhileItsPackLoadsDoesNotCrash() {
        val gate = CountDownLatch(1)
        // The gate task holds an IO thread for up to 10 s. The service is created, started and
        // destroyed while that work is still pending.
        AppExecutors.executeOnIoThread { gate.await(10, TimeUnit.SECONDS) }
        Robolectric.buildService(LockService::class.java).create().startCommand(0, 1).destroy()
        gate.countDown()
        val loaded = CountDownLatch(1)
        // A second IO task queued after the release is awaited, then the looper is idled. This
        // lets the pending load finish after the destroy before the test checks that no lock
        // window appeared.
        AppExecutors.executeOnIoThread { loaded.countDown() }
        loaded.await(10, TimeUnit.SECONDS)
        idle()
        assertNull(lockWindow())
    }
}
