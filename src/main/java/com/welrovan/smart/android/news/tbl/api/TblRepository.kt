/*
 * Fetches recommended articles for the mixed news feed from a remote recommendations REST API, and
 * calls impression URLs back. init builds the user, the app and device description, the consent
 * map and a Retrofit service for one account, then marks the object ready. getTBlNews sends that
 * state with the current session id and keeps the id the server returns, so successive calls
 * continue one session until reset sets it back to "init".
 */
package com.welrovan.smart.android.news.tbl.api

import android.app.Activity
import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.welrovan.smart.android.common.Crash
import com.welrovan.smart.android.config.ServerConfig
import com.welrovan.smart.android.news.model.FeedLanguage
import com.welrovan.smart.android.news.tbl.TblRequestHelper
import com.welrovan.smart.android.news.tbl.model.ApiRequest
import com.welrovan.smart.android.news.tbl.model.Device
import com.welrovan.smart.android.news.tbl.model.MobileApp
import com.welrovan.smart.android.news.tbl.model.MobileData
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.tbl.model.Placement
import com.welrovan.smart.android.news.tbl.model.RecommendationResponse
import com.welrovan.smart.android.news.tbl.model.Source
import com.welrovan.smart.android.news.tbl.model.Thumbnail
import com.welrovan.smart.android.news.tbl.model.User
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client of the Taboola recommendations REST service for the mixed news feed. init sets up the
 * user for one language; each getTBlNews call asks for the next batch of the same session, until
 * reset starts a new one.
 */
object TblRepository {
    private const val BASE_URL = "https://api.taboola.com/2.0/json/"
    private const val PUBLISHER = "cmmlauncher-app-android-sdkstandard"
    private const val PLACEMENT = "App Feed Thumbnails"
    private const val SOURCE_URL = "https://play.google.com/store/apps/details?id=com.welrovan.smart.android"

    /**
     * Written last in init, so a thread that reads true through this volatile field also sees the
     * fields set before it.
     */
    @Volatile
    var initialized = false
        private set
    private var api: INewsTblApi? = null
    private var user: User? = null
    private var mobileData: MobileData? = null
    private var consent: Map<String, Any> = emptyMap()
    private var session = "init"

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .build()
    }

    suspend fun init(activity: Activity, feedLanguage: FeedLanguage) = withContext(Dispatchers.IO) {
        // A null or empty account in the feed language falls back to the default publisher name.
        val account = feedLanguage.account?.takeIf { it.isNotEmpty() } ?: PUBLISHER
        // Without Play services there is no advertising id; the app's own user id stands in.
        val deviceId = try {
            TblRequestHelper.getUserId(activity)
        } catch (e: Exception) {
            Crash.getUserid(activity)
        }
        user = User(
            session = "init",
            realip = "",
            agent = System.getProperty("http.agent") ?: "",
            device = deviceId,
            languages = listOf(feedLanguage.code),
            sua = TblRequestHelper.buildSuaDynamically(activity)
        )
        val version = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        mobileData = MobileData(
            MobileApp(activity.packageName, version),
            Device("Android", Build.VERSION.RELEASE ?: "", Build.MODEL ?: "", TblRequestHelper.getCurrentNetworkType(activity))
        )
        consent = TblRequestHelper.buildConsentField(activity)
        // Retrofit's builder rejects a base URL whose path does not end in "/", hence the slash
        // after the account.
        api = Retrofit.Builder()
            .baseUrl(ServerConfig.url("$BASE_URL$account/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(INewsTblApi::class.java)
        reset()
        initialized = true
    }

    fun reset() {
        session = "init"
    }

    suspend fun getTBlNews(context: Context, count: Int): List<NewsTbl> = withContext(Dispatchers.IO) {
        val service = api
        val current = user
        val app = mobileData
        // Before init has run, or for a count of 0 or less, no request is made and the list is
        // empty.
        if (service == null || current == null || app == null || count <= 0) return@withContext emptyList()
        // The user is copied with the current session id; a count of 6 is sent as "6", with
        // 640x360 thumbnails.
        val request = ApiRequest(
            user = current.copy(session = session),
            placements = listOf(Placement(PLACEMENT, count.toString(), "mix", Thumbnail(640, 360))),
            source = Source("text", context.packageName, SOURCE_URL),
            app = app,
            consent = consent
        )
        val response = service.getRecommendations(request)
        val text = response.body()?.string()
        // A non-2xx status or a missing body gives an empty list; exceptions from the call itself
        // are not caught here and reach the caller.
        if (!response.isSuccessful || text == null) return@withContext emptyList()
        val result: RecommendationResponse? = Gson().fromJson(text, RecommendationResponse::class.java)
        // Only a non-empty session id from the response replaces the stored one, so a reply
        // without one leaves the session as it was.
        result?.user?.session?.takeIf { it.isNotEmpty() }?.let { session = it }
        // Each item of each placement is paired with that placement's visible-event URL, or with
        // an empty string when it has none.
        result?.placements.orEmpty().flatMap { placement ->
            val visible = placement.events?.visible ?: ""
            placement.list.orEmpty().map { NewsTbl(it, visible, false) }
        }
    }

    /** Calls an event URL and gives back its HTTP status. */
    suspend fun sendBeacon(url: String): Int = withContext(Dispatchers.IO) {
        // The call blocks on the IO dispatcher, and use closes the response after its status code
        // is read.
        client.newCall(Request.Builder().url(ServerConfig.url(url)).build()).execute().use { it.code }
    }
}
