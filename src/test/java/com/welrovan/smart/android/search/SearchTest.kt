/*
 * Runs the Launcher's search overlay under Robolectric against three launcher apps and a one-row
 * contacts provider, all installed before each test, then types queries and reads the rows the
 * result and history lists produce. open starts the Launcher, opens the search and advances the
 * looper 400 ms before looking up the layout. query sets the input text, then polls until the app,
 * contact and toggle providers report loaded and a row with the expected prefix appears. rows
 * binds fresh holders straight from an adapter, so it reflects adapter contents, while row waits
 * for a laid-out holder so clicks reach real views.
 */
package com.welrovan.smart.android.search

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.ContactsContract
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.R
import com.welrovan.smart.android.applock.AppLockActivity
import com.welrovan.smart.android.settings.AppSettings
import com.welrovan.smart.android.Screens
import com.welrovan.smart.android.search.utils.DataHandler
import com.welrovan.smart.android.settings.SearchSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu
import standin.StandInServer
import java.time.Duration

/** The search overlay as the Launcher hosts it, the quick toggles and the flashlight. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var launcher: Launcher
    /**
     * Assigned by open; a helper that reads it before open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var search: SearchLayout

    /** A contacts provider of the system with one contact. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, selection and sort order, so every query gets the same single row;
         * addRow needs exactly as many values as the projection has columns, so the row only fits
         * a four-column projection.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf(7L, "lk7", "Carol Smith", "555 0101")) }
        override fun getType(u: Uri): String? = null
        /**
         * Writes do nothing: insert returns no uri, and delete and update report zero rows
         * changed.
         */
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun install() {
        // Each app gets a launcher activity named package + ".Main" with a plain label; Calculator
        // and Calendar contain "ca" and Maps does not, which the queries below rely on.
        for ((pkg, label) in listOf("com.example.calc" to "Calculator", "com.example.cal" to "Calendar", "com.example.maps" to "Maps")) {
            val cn = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(cn).nonLocalizedLabel = label
            shadowOf(app.packageManager).addIntentFilterForActivity(cn,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Registers Contacts under the system contacts authority, so queries through
        // ContactsContract reach it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
    }

    private fun open() {
        launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        launcher.openSearch()
        // The 400 ms of looper time lets the overlay's delayed opening run before search_layout is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        search = launcher.findViewById(R.id.search_layout)
    }

    /**
     * Polls up to 300 times, idling the main looper and sleeping 10 ms between checks, which gives
     * background loaders roughly three seconds of real time; on timeout it fails with the given
     * description.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out: $what")
    }

    /**
     * setText runs the input's text watchers, which start the search; no key events are sent.
     */
    private fun type(text: String) = search.findViewById<EditText>(R.id.edit_search_input).setText(text)

    /** Each row of an adapter as "name|second line". */
    private fun rows(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, list: RecyclerView) =
        (0 until adapter.itemCount).map { i ->
            val h = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(h, i)
            // A second line is appended only when the view exists and is visible, e.g. the contact
            // gives "Carol Smith|555 0101" while an app gives just "Calculator".
            val sub = h.itemView.findViewById<TextView>(R.id.result_sub)
            h.itemView.findViewById<TextView>(R.id.result_name).text.toString() +
                (if (sub != null && sub.visibility == View.VISIBLE) "|" + sub.text else "")
        }

    private fun results() = rows(search.mAdapter, search.findViewById(android.R.id.list))
    private fun history() = rows(search.mHistoryAdapter, search.findViewById(R.id.history_search_list))

    /**
     * All three providers must be loaded; a match seen before that could come from a partial load.
     */
    private fun loaded() = DataHandler.get(app).appProvider.isLoaded && DataHandler.get(app).contactProvider.isLoaded &&
        DataHandler.get(app).toggleProvider.isLoaded

    private fun query(text: String, expect: String): List<String> {
        type(text)
        // The condition only needs one row with the expected prefix, so results are read once more
        // after it holds and may include rows that arrived in the meantime.
        waitFor("$expect for $text") { loaded() && results().any { it.startsWith(expect) } }
        return results()
    }

    /**
     * Waits until the RecyclerView has laid out a holder for position i, because clicks need an
     * attached item view rather than a freshly bound one.
     */
    private fun row(i: Int, listId: Int = android.R.id.list): View {
        val list = search.findViewById<RecyclerView>(listId)
        waitFor("row $i") { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun typedQueryGivesResultsOfEachProviderAndGoLaunchesTheFirst() {
        // The contacts permission is granted before open, so the contact provider loads with
        // access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        open()
        assertEquals(View.VISIBLE, search.visibility)
        val rows = query("ca", "Carol Smith")
        // "ca" matches both apps and the contact, and adds a web-search row that carries the query
        // as its name.
        assertTrue(rows.toString(), rows.containsAll(listOf("Calculator", "Calendar", "Carol Smith|555 0101", "ca|Search on Google")))
        assertFalse(rows.contains("Maps"))
        // A query in phone-number form gives a Call row and switches the input to the phone
        // keyboard type.
        assertTrue(query("+4412", "+4412").contains("+4412|Call"))
        assertEquals(InputType.TYPE_CLASS_PHONE, search.findViewById<EditText>(R.id.edit_search_input).inputType)
        val wifi = query("wi-fi", "Wi-Fi settings")
        // "wi-fi" yields both a settings row and a Wi-Fi toggle row.
        assertTrue(wifi.toString(), wifi.contains("Wi-Fi"))

        type("calc")
        waitFor("calc") { results().firstOrNull() == "Calculator" }
        // The GO action launches the first result, here the Calculator activity, and then clears
        // the input.
        search.findViewById<EditText>(R.id.edit_search_input).onEditorAction(EditorInfo.IME_ACTION_GO)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.example.calc", "com.example.calc.Main"), started.component)
        assertEquals("", search.findViewById<EditText>(R.id.edit_search_input).text.toString())
    }

    @Test
    fun longPressExcludesAnAppFromSearch() {
        open()
        query("calc", "Calculator")
        // A long press on the first result opens a popup; choosing exclude stores the app as
        // package/class, and a later query for "calc" is then expected to show only the web row.
        row(0).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.string.search_exclude_app))
        assertTrue(SearchSettings.get().excludeAppInSearch().contains("com.example.calc/com.example.calc.Main"))
        assertFalse(query("calc", "calc|").contains("Calculator"))
    }

    @Test
    fun aHiddenAppOpensThroughTheAppLock() {
        // Hidden apps are kept as package/class; opening one starts AppLockActivity with the
        // target in the cmp extra instead of the app itself.
        AppSettings.get(app).hiddenAppsList = arrayListOf("com.example.calc/com.example.calc.Main")
        open()
        query("calc", "Calculator")
        row(0).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AppLockActivity::class.java.name to "com.example.calc/com.example.calc.Main",
            started.component!!.className to started.getStringExtra("cmp"))
    }

    @Test
    fun noContactsWithoutPermissionAndThePermissionBanner() {
        open()
        // Without READ_CONTACTS the permission banner shows, and "ca" still matches the apps but
        // gives no contact.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.permission).visibility)
        val rows = query("ca", "Calculator")
        assertFalse(rows.toString(), rows.any { it.startsWith("Carol") })
    }

    @Test
    fun emptyQueryShowsHistoryOfLaunchedResults() {
        open()
        // With an empty input the empty view shows and the history starts empty.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.main_empty).visibility)
        assertEquals(emptyList<String>(), history())
        query("maps", "Maps")
        row(0).performClick()
        waitFor("history") { history() == listOf("Maps") }
        query("ca", "Calendar")
        // The position of Calendar is looked up among the rows rather than assumed.
        row(results().indexOf("Calendar")).performClick()
        // History lists launched results with the most recent first.
        waitFor("history") { history() == listOf("Calendar", "Maps") }
        // After a launch the result container is hidden and the history is shown.
        assertEquals(View.GONE, search.findViewById<View>(R.id.search_layout_result_container).visibility)

        row(1, R.id.history_search_list).performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.string.search_remove_history))
        assertEquals(listOf("Calendar"), history())
        assertEquals(listOf("app://com.example.cal/com.example.cal.Main"), DataHandler.get(app).history)
    }

    @Test
    fun loadsAreAnnouncedAndTheOverlayWaitsForThem() {
        val actions = mutableListOf<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            // Records only the last segment of each local broadcast action.
            override fun onReceive(c: Context, i: Intent) { actions.add(i.action!!.substringAfterLast('.')) }
        }, IntentFilter().apply { listOf("START_LOAD", "LOAD_OVER", "FULL_LOAD_OVER").forEach { addAction("com.welrovan.smart.android.search.$it") } })
        open()
        waitFor("full load") { actions.contains("FULL_LOAD_OVER") }
        // One START_LOAD, four LOAD_OVER and one FULL_LOAD_OVER are expected, in that order.
        assertEquals(listOf("START_LOAD", "LOAD_OVER", "LOAD_OVER", "LOAD_OVER", "LOAD_OVER", "FULL_LOAD_OVER"), actions)
        // Once loading is over, the hint no longer shows the loading text.
        assertNotEquals(app.getString(R.string.loading_please_wait), search.findViewById<EditText>(R.id.edit_search_input).hint.toString())
    }

    @Test
    fun excludedAppsNeverShow() {
        open()
        // An exclusion set after open still applies to the next query.
        SearchSettings.get().excludeAppInSearch(app, arrayListOf("com.example.cal/com.example.cal.Main"))
        val rows = query("ca", "Calculator")
        assertFalse(rows.contains("Calendar"))
    }

    @Test
    fun disabledProvidersAndEnginesGiveNoResults() {
        // enable-app switches the app provider off and each searchenable-<name> key switches a web
        // engine; commit writes synchronously, so the values are in place before open.
        SearchSettings.get(app).defaultPreferencesEditor.putBoolean("enable-app", false)
            .putBoolean("searchenable-Google", false).putBoolean("searchenable-Bing", true).commit()
        open()
        val rows = query("ca", "ca|Search on Bing")
        assertFalse(rows.contains("Calculator"))
        assertFalse(rows.contains("ca|Search on Google"))
    }

    @Test
    fun toggleResultFlipsWifi() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi starts off, so the click must turn it on through WifiManager.
        wifi.isWifiEnabled = false
        open()
        query("wi-fi", "Wi-Fi")
        row(results().indexOf("Wi-Fi")).performClick()
        assertTrue(wifi.isWifiEnabled)
    }

    @Test
    fun trendingStripFromTheServerAndNoAd() {
        // Started before open so the trending request reaches it; stopping it in finally keeps a
        // failed assertion from leaving it running.
        val server = StandInServer.start()
        try {
            open()
            val flow = search.findViewById<ViewGroup>(R.id.flow_tag_layout)
            waitFor("trends") { flow.childCount > 0 }
            assertEquals(View.VISIBLE, search.findViewById<View>(R.id.search_trending).visibility)
            val tags = (0 until flow.childCount).map { (flow.getChildAt(it) as TextView).text.toString() }
            // Any one of the three tags is enough; the test does not fix which ones the strip
            // shows.
            assertTrue(tags.toString(), listOf("NFL", "IPL", "Bundesliga").any { it in tags })
            // The ad container stays without children.
            assertEquals(0, search.findViewById<ViewGroup>(R.id.fan_ad_content).childCount)
        } finally {
            server.stop()
        }
    }

    @Test
    fun overlayWithAQuery() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        open()
        query("ca", "Carol Smith")
        // Has no assertions of its own; it fails only if the query times out or Screens.save
        // throws.
        Screens.save(search, "search-overlay")
    }
}
