/*
 * Tests FullNewsActivity's static entry points, each called on a bare AppCompatActivity host whose
 * started intents Robolectric records. A test calls openLink, openTaboola, shareNews or
 * openGameZop, then reads the intent from nextStartedActivity. Where a page is expected, it builds
 * FullNewsActivity from that intent to check its action bar and the URL its WebView loaded. The
 * game tests find the notice through ShadowAlertDialog and count shown dialogs to tell whether it
 * was asked again.
 */
package com.welrovan.smart.android.news

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Reading, sharing and game pages opened from the news page (FullNewsActivity). */
@RunWith(RobolectricTestRunner::class)
class ArticleTest {
    private val url = "https://cmmfeed.com/backend/news/101"

    /**
     * The theme is set on the built but not yet created activity, so setup() creates it with that
     * theme. The dialog contrast test passes LauncherTheme instead of the default.
     */
    private fun host(theme: Int = R.style.NewsTheme): Activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .apply { get().setTheme(theme) }.setup().get()

    private fun open(intent: Intent): FullNewsActivity =
        Robolectric.buildActivity(FullNewsActivity::class.java, intent).setup().get()

    private fun installBrowser(pkg: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        // The VIEW filter for http and https makes the package resolve as a browser for article
        // links. The service filter below then marks it as offering custom tabs.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
        val tabs = ComponentName(pkg, "$pkg.Tabs")
        pm.addServiceIfNotPresent(tabs)
        pm.addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
    }

    @Test
    fun articleOpensInTheAppWithItsTitleWhenNoBrowserOffersCustomTabs() {
        val host = host()
        FullNewsActivity.openLink(host, "River deal", url)
        val intent = shadowOf(host).nextStartedActivity
        // With no such browser installed, the link is expected to open as an explicit intent to
        // FullNewsActivity itself.
        assertEquals(FullNewsActivity::class.java.name, intent.component!!.className)
        val page = open(intent)
        assertEquals("River deal", page.supportActionBar!!.title)
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.newswebview)).lastLoadedUrl)
    }

    @Test
    fun articleOpensInACustomTabOfTheBrowserThatOffersThem() {
        installBrowser("com.android.chrome")
        val host = host()
        FullNewsActivity.openLink(host, "River deal", url)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertEquals("com.android.chrome", intent.`package`)
        // EXTRA_SESSION is put by the androidx custom tabs builder, so its presence tells a
        // custom-tab intent apart from a plain VIEW intent.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun untitledPageTakesThePageTitleAndBackWalksItsHistory() {
        val host = host()
        FullNewsActivity.openTaboola(host, url)
        val page = open(shadowOf(host).nextStartedActivity)
        val web = shadowOf(page.findViewById<WebView>(R.id.newswebview))
        // openTaboola passes no title, so the test delivers one through the WebView's chrome
        // client, as a loading page would, and expects it in the action bar.
        web.webChromeClient.onReceivedTitle(page.findViewById(R.id.newswebview), "Page title")
        assertEquals("Page title", page.supportActionBar!!.title)

        // Back is expected to step through WebView history while canGoBack is true, counted by
        // goBackInvocations, and to finish the page only once there is none left.
        web.setCanGoBack(true)
        page.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(page.isFinishing)
        web.setCanGoBack(false)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun shareSendsTitleAndLink() {
        val host = host()
        FullNewsActivity.shareNews(host, "River deal", url)
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("River deal Read more...\n$url", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun gameAsksForTheNoticeOnceThenOpensFullScreen() {
        val host = host()
        val game = "https://www.gamezop.com/play"
        FullNewsActivity.openGameZop("market://details?id=game", host)
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        assertNull(shadowOf(host).nextStartedActivity)

        FullNewsActivity.openGameZop(game, host)
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(notice.isShowing)
        notice.findViewById<View>(R.id.readmore).performClick()
        val terms = shadowOf(host).nextStartedActivity
        assertEquals("file:///android_asset/eula.html", terms.getStringExtra("news_url"))
        assertEquals(host.getString(R.string.read_title), terms.getStringExtra("news_title"))

        // Ticking check before agreeing is expected to store the consent. That is why the third
        // call at the end starts the game at once while the shown-dialog count stays at 1.
        notice.findViewById<CheckBox>(R.id.check).isChecked = true
        notice.findViewById<View>(R.id.btn_agree).performClick()
        assertFalse(notice.isShowing)
        val page = open(shadowOf(host).nextStartedActivity)
        assertEquals(game, shadowOf(page.findViewById<WebView>(R.id.newswebview)).lastLoadedUrl)
        assertFalse(page.supportActionBar!!.isShowing)

        FullNewsActivity.openGameZop(game, host)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(game, shadowOf(host).nextStartedActivity.getStringExtra("news_url"))
    }

    @Test
    fun theNoticeFromTheDarkLauncherReadsOnItsLightDialog() {
        FullNewsActivity.openGameZop("https://www.gamezop.com/play", host(R.style.LauncherTheme))
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        // This reads colorBackground from the dialog's own themed context, with 0 as the default.
        // Luminance runs from 0 to 1, so a gap over 0.5 demands strong contrast; for example, a
        // background of 1.0 against text of 0.2 passes.
        val background = notice.context.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground)).getColor(0, 0)
        val text = notice.findViewById<CheckBox>(R.id.check).currentTextColor
        assertTrue(Math.abs(Color.luminance(background) - Color.luminance(text)) > 0.5f)
    }

    @Test
    fun agreeingWithoutTheBoxTickedAsksAgainNextTime() {
        val host = host()
        val game = "https://www.gamezop.com/play"
        FullNewsActivity.openGameZop(game, host)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btn_agree).performClick()
        assertEquals(game, shadowOf(host).nextStartedActivity.getStringExtra("news_url"))
        FullNewsActivity.openGameZop(game, host)
        // Two shown dialogs and no started activity mean the unticked agreement was not
        // remembered.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
