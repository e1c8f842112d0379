/*
 * Manages a news feed client and a local cache of its articles. init finds a country code, reuses
 * or registers a client id kept in shared preferences, and builds the service used by getNews,
 * reportNews and getAllReportReasons. On older devices it uses the legacy service; otherwise it
 * uses Retrofit with an interceptor. getNews writes each fetched page into NewsDatabase, and the
 * cache readers convert stored rows back into News. The members share mutable state: apiService,
 * countryCode, the initializing flag and the client timestamp. newsDatabase is lateinit, so it
 * must be opened by init or deleteOldNewsInBg before the cache readers run.
 */
package com.welrovan.smart.android.news.api

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import com.akexorcist.localizationactivity.core.LocalizationUtility
import com.google.gson.Gson
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.config.ServerConfig
import com.welrovan.smart.android.core.utils.FolderDb
import com.welrovan.smart.android.dytheme.api.NetworkResponse
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.news.db.NewsDatabase
import com.welrovan.smart.android.news.db.NewsEntity
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.NewsData
import com.welrovan.smart.android.news.model.NewsResponse
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.model.emptyNews
import com.welrovan.smart.android.news.trends.TrendsApiFactory
import com.welrovan.smart.android.news.trends.getCountryCode
import java.security.cert.CertPathValidatorException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit

/**
 * Holds one shared client for the whole process, so every caller sees the same service, country
 * code and flags.
 */
object NewsApiRepository {
    private const val LOG_TAG = "NewsApiService"
    const val BASE_ENDPOINT = "https://cmmfeed.com/backend/api/v1/premium/"
    private const val APP_CONFIG = "GameZop"
    private const val BASE_URL = "https://cmmfeed.com"
    private const val KEY_CLIENT_ID = "clientId"
    /**
     * Retry counters start at 0, so calls with counts 0 and 1 proceed, and a count of 2 or more
     * ends the attempt.
     */
    private const val MAX_RETRY = 2

    /** Backend root passed to [News.validate]. */
    private const val BASE_READ = "${BASE_URL}/backend"
    /**
     * Evaluated once when the object loads. It selects the legacy service in both init and
     * initClient.
     */
    private val isLegacyDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
    /**
     * Null means no client has been built yet. getNews reacts by running init, while the report
     * calls simply fail.
     */
    private var apiService: INewsService? = null
    /**
     * Set only when the Retrofit branch of initClient runs. shouldRecreateClient measures the
     * client's age from this value.
     */
    private var clientIntTime = 0L
    private var errorCount = 0
    /**
     * When true, forces a rebuild. initClient clears it each time it builds a Retrofit client.
     */
    private var errorOnIntercept = false
    internal var countryCode = ""
    /**
     * Marks an init in progress. Other callers wait a fixed delay instead of locking, then check
     * apiService again.
     */
    internal var initializing = false
    private lateinit var newsDatabase: NewsDatabase
    private fun shouldRecreateClient(): Boolean {
        val now = System.currentTimeMillis()
        // The limit is 30 * 60 * 1000 = 1,800,000 ms. For example, a client built 31 minutes ago
        // is past it and gets rebuilt.
        return now - clientIntTime > 30 * 60 * 1000 || errorOnIntercept
    }
    suspend fun initNewsApi(context: Context): String {
        if (initializing) {
            // Waits only once, then carries on, whether or not the other init has finished.
            delay(3000)
        }
        if (apiService == null || shouldRecreateClient()) {
            return withContext(Dispatchers.IO) {
                initNewsApiInBackground(context)
            }
        }
        // A current client already exists, so the country code stored by the last init is returned
        // as is.
        return countryCode
    }

    private suspend fun initNewsApiInBackground(context: Context): String {
        // An expired client is dropped first, since init keeps any client it finds.
        if (apiService != null && shouldRecreateClient()) apiService = null
        init(context)
        return countryCode
    }

    private fun loadCountryCode(context: Context): String? = TrendsApiFactory.loadInfosInBg(context)

    /**
     * Returns SUCCESS whenever a client ends up built, even one without a client id.
     * ATTEMPT_FAILED comes only from the country-code retries or a concurrent init that left no
     * client.
     */
    private suspend fun init(context: Context, retryCount: Int = 0): InitResult {
        if (apiService != null) return InitResult.SUCCESS
        if (initializing) {
            delay(4000)
            // A caller that finds another init running waits 4 s, then reports on whatever client
            // exists at that point.
            return if (apiService != null) InitResult.SUCCESS else InitResult.ATTEMPT_FAILED
        }
        // The retry count rises only when no country code is found. After attempts 0 and 1, each
        // followed by a 2 s delay, the third call gives up.
        if (retryCount >= MAX_RETRY) return InitResult.ATTEMPT_FAILED
        if (!::newsDatabase.isInitialized)
            newsDatabase = NewsDatabase.getDatabase(context)
        logMessage("Initializing attempt $retryCount")
        initializing = true
        // This key is passed to the registration call and to every client that initClient builds.
        val key = FolderDb.getKey(context, LocalizationUtility.printLogTag2())
        logMessage("apiKey:$key")
        val sp = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE)
        // The stored country code is tried first. The slower loader runs on IO only when it is
        // null or empty.
        var ctCode = getCountryCode(context)
        if (ctCode.isNullOrEmpty()) {
            val startTime = System.currentTimeMillis()
            ctCode = withContext(Dispatchers.IO) {
                loadCountryCode(context)
            }
            logMessage("Load country time in ${System.currentTimeMillis() - startTime} ms")
        }

        if (ctCode.isNullOrEmpty()) {
            delay(2000)
            // The flag is cleared before recursing, because otherwise the recursive call would see
            // it, wait 4 s and stop.
            initializing = false
            return init(context, retryCount + 1)
        }
        // Stored before the client exists, so getNews sends this code with every page it loads.
        countryCode = ctCode
        val id = sp.getString(KEY_CLIENT_ID, "")
        // A saved client id skips registration and the network check completely.
        if (!id.isNullOrEmpty()) {
            initClient(key, id, context)
            initializing = false
            return InitResult.SUCCESS
        }
        if (!context.isNetworkAvailable()) {
            initializing = false
            return InitResult.FAILED_NO_NETWORK
        }
        try {
            // Both branches give a value with isSuccessful, body, code and errorBody, so the
            // handling below serves both kinds of device.
            val response = if (!isLegacyDevice) {
                val retrofit = Retrofit.Builder()
                    .baseUrl(ServerConfig.url(BASE_ENDPOINT))
                    .build()

                // This local service has no interceptor and is used only for the registration
                // call. It shadows the field, which stays untouched until initClient runs.
                val apiService = retrofit.create(INewsApi::class.java)
                try {
                    val response = apiService.init(key)
                    if (response.isSuccessful) {
                        response.body()?.let { resp ->
                            NetworkResponse.Success(response.code(), resp)
                        } ?: NetworkResponse.Error(
                            response.code(), "Empty response"
                        )
                    } else {
                        NetworkResponse.Error(
                            response.code(), response.errorBody()?.string()
                        )
                    }
                } catch (e: Exception) {
                    // The exception is wrapped as a value, so it reaches the response checks below
                    // instead of the outer catch blocks.
                    NetworkResponse.Exception(e)
                }
            } else {
                val legacyService = LegacyNewsApiService(key)
                legacyService.execute("init")
            }
            if (response.isSuccessful) {
                // A missing body becomes "{}", so optJSONObject("data") returns null.
                val responseBody = response.body()?.string() ?: "{}"
                logMessage("code:${response.code()}=> Response: $responseBody")
                val data = JSONObject(responseBody).optJSONObject("data")
                val newClientId = data.optString(KEY_CLIENT_ID)
                // Only a non-empty id is saved and used. Otherwise control falls through to the
                // fallback below.
                if (newClientId.isNotEmpty()) {
                    sp.edit {
                        putString(KEY_CLIENT_ID, newClientId)
                    }
                    initClient(key, newClientId, context)
                    initializing = false
                    return InitResult.SUCCESS
                }
            } else {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
            }
        } catch (e: CertPathValidatorException) {
            logMessage("Error CertPathValidatorException creating user: ${e.message}")
        } catch (e: Exception) {
            logMessage("Error while creating user: ${e.message}")
        }
        // Every failed registration path ends here. It builds a client with an empty id and still
        // reports SUCCESS.
        initClient(key, "", context)
        initializing = false
        return InitResult.SUCCESS
    }

    /**
     * Each call replaces apiService and resets errorCount. The legacy branch turns an empty id
     * into null.
     */
    internal fun initClient(key: String, clientId: String, context: Context) {
        errorCount = 0
        if (isLegacyDevice) {
            apiService =
                LegacyNewsApiService(key, clientId.ifEmpty { null })
        } else {
            val builder = Retrofit.Builder()
                .baseUrl(ServerConfig.url(BASE_ENDPOINT))
            val clientBuilder =
                OkHttpClient.Builder().addInterceptor(NewsApiInterceptor(key, clientId, context))
            clientBuilder
                .connectTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(40L, TimeUnit.SECONDS)
            builder.client(clientBuilder.build())
            val retrofit = builder.build()
            apiService = NewsApi(retrofit.create(INewsApi::class.java))
            // Starts the 30-minute age used by shouldRecreateClient.
            clientIntTime = System.currentTimeMillis()
            errorOnIntercept = false
        }
    }

    /**
     * Checks run in a set order: network, then the retry limit, then the client. Each failure
     * returns emptyNews for the requested page.
     */
    suspend fun getNews(
        context: Context,
        lang: String,
        page: Int,
        retryCount: Int = 0,
    ): NewsData {
        if (!context.isNetworkAvailable()) {
            return emptyNews(page)
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again getNews later")
            return emptyNews(page)
        }
        val service = apiService
        if (service == null) {
            // A null client triggers one init. If init succeeds, the call repeats once with
            // retryCount + 1; any other init result returns an empty page.
            val status = init(context)
            if (status == InitResult.SUCCESS) {
                return getNews(context, lang, page, retryCount + 1)
            }
            return emptyNews(page)
        }
        try {
            val size = 10
            val response = service.loadNews(countryCode, lang, page, size)
            // Adding 2 to the retry count reaches MAX_RETRY at once, so after a 403 the recursive
            // call returns emptyNews without another request.
            if (response.code() == 403) {
                return getNews(context, lang, page, retryCount + 2)
            }
            if (response.isSuccessful) {
                val responseBody = response.body()?.string() ?: "{}"
                val data = Gson().fromJson(responseBody, NewsResponse::class.java)
                // The page is returned only if success is true and data is non-null. Each item is
                // validated against the backend root, then the whole page is cached.
                return data.data?.takeIf { data.success }?.also { newsResponse ->
                    newsResponse.content.forEach {
                        it.validate(context, ServerConfig.url(BASE_READ))
                    }
                    insertNews(newsResponse.content)
                } ?: emptyNews(page)
            }
        } catch (e: Exception) {
            logMessage("Error while loading News: ${e.message}")
        }
        // Reached on a non-2xx response or any exception. Both cases end in an empty page.
        return emptyNews(page)
    }

    /**
     * Unlike getNews, this never runs init. Without a client it returns false at once.
     */
    suspend fun reportNews(
        context: Context, id: Int, reasonId: Int, reason: String, retryCount: Int = 0,
    ): Boolean {
        if (!context.isNetworkAvailable()) return false
        val service = apiService
        if (service == null) {
            logMessage("ApiService not initialized, cannot report news")
            return false
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again getNews later")
            return false
        }
        try {
            val response = service.reportNews(id, reasonId, reason)
            if (response.isSuccessful) {
                val responseBody = response.body()?.string() ?: "{}"
                logMessage("Report News Response: $responseBody")
                val json = JSONObject(responseBody)
                // True only when the body holds success: true. An empty body parses as "{}" and
                // gives false.
                return json.optBoolean("success", false)
            } else {
                logMessage("Report News Failed: ${response.code()} - ${response.errorBody()?.string()}")
            }
        } catch (e: Exception) {
            logMessage("Error while reporting news: ${e.message}")
        }
        return false
    }

    /**
     * Returns an empty list when there is no network or no client, on failure, or when success is
     * false.
     */
    suspend fun getAllReportReasons(context: Context, retryCount: Int = 0): List<ReasonModel> {
        if (!context.isNetworkAvailable()) return listOf()
        val service = apiService
        if (service == null) {
            logMessage("ApiService not initialized, cannot report news")
            return listOf()
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again getNews later")
            return listOf()
        }
        try {
            val response = service.getAllReportReasons()
            if (response.isSuccessful) {
                val responseBody = response.body()?.string() ?: "{}"
                logMessage("Report Reasons Response: $responseBody")
                val result = mutableListOf<ReasonModel>()
                val json = JSONObject(responseBody)
                if (json.optBoolean("success", false)) {
                    val data = json.optJSONArray("data") ?: return result
                    for (i in 0 until data.length()) {
                        val obj = data.opt(i)
                        if (obj is JSONObject) {
                            val id = obj.optInt("id", -1)
                            val reasonName = obj.optString("name", "")
                            // Entries with an id of 0 or less, or with an empty name, are dropped.
                            // For example, {"id":0,"name":"Spam"} is skipped, and so is any
                            // element that is not an object.
                            if (id <= 0 || reasonName.isEmpty()) {
                                continue
                            }
                            logMessage("Report Reason: $id => $reasonName")
                            result.add(ReasonModel(id, reasonName))
                        }
                    }
                }
                return result
            } else {
                logMessage("Report reasons failed: ${response.code()} - ${response.errorBody()?.string()}")
            }
        } catch (e: Exception) {
            logMessage("Error while loading report reasons: ${e.message}")
        }
        return listOf()
    }

    suspend fun getCacheNewsItems(
        context: Context, lang: String, count: Int,
    ): List<News> {
        // The cutoff is 48 hours before now: 60 * 60 * 48 * 1000 = 172,800,000 ms.
        val duration = System.currentTimeMillis() - 60 * 60 * 48 * 1000
        // Reading newsDatabase before it is opened throws, because it is lateinit.
        val entities = newsDatabase.newsDao().getRecentNews(lang, duration, count)
        // Cached items are marked isLocal by toModel and validated again, the same way fresh items
        // are.
        return entities.map { it.toModel(context).apply { validate(context, ServerConfig.url(BASE_READ)) } }
    }

    suspend fun getCacheNewsItemsByTime(
        context: Context, lang: String, count: Int,
    ): List<News> {
        // Same as above but without a time cutoff. Only language and count are passed.
        val entities = newsDatabase.newsDao().getRecentCount(lang, count)
        return entities.map { it.toModel(context).apply { validate(context, ServerConfig.url(BASE_READ)) } }
    }

    private suspend fun insertNews(newsList: List<News>) {
        val dao = newsDatabase.newsDao()
        // Rows are written from the last item of the page to the first.
        newsList.reversed().forEach {
            val entity = it.toEntity()
            dao.insertOrUpdate(entity)
        }
    }

    // Logging is disabled.
    fun logMessage(message: String, print: Boolean = false) {
    }

    /**
     * publishedAt changes from its string form to milliseconds. createdAt and updatedAt both get
     * the same current time.
     */
    fun News.toEntity(): NewsEntity {
        val currentTime = System.currentTimeMillis()
        return NewsEntity(
            id = id,
            title = title,
            description = description,
            imageUrl = imageUrl,
            link = link,
            publishedAt = publishedAt.parseTimeToMs(),
            tags = tags,
            sourceName = sourceName,
            categoryName = categoryName,
            language = language,
            logoUrl = logoUrl,
            feedId = feedId,
            sourceId = sourceId,
            createdAt = currentTime,
            updatedAt = currentTime
        )
    }

    fun NewsEntity.toModel(context: Context): News {
        return News(
            id = id,
            title = title,
            description = description,
            imageUrl = imageUrl,
            link = link,
            publishedAt = publishedAt.convertMillisToISO8601(),
            tags = tags,
            sourceName = sourceName,
            categoryName = categoryName,
            language = language,
            logoUrl = logoUrl,
            feedId = feedId,
            sourceId = sourceId
        ).apply {
            // Marks the item as coming from the cache and not the network.
            isLocal = true
        }
    }

    /**
     * Each call does at most one of two jobs: delete or vacuum, with delete taking priority. It
     * returns silently if the database is not open, and it drops any exception.
     */
    suspend fun deleteOldNews(context: Context) {
        if (!::newsDatabase.isInitialized) return
        try {
            if (shouldDeleteDB(context)) {
                // Rows older than 4 days are deleted, a cutoff of 345,600,000 ms before now.
                val cutoffMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)
                newsDatabase.newsDao().deleteOlderThan(cutoffTime = cutoffMs)
                saveLastDeleteTime(context)
            } else if (shouldVacuumDB(context)) {
                // The time is saved before VACUUM runs, so a failing VACUUM still waits another 72
                // hours before it is tried again.
                saveLastVacuumTime(context)
                // Reduce DB size
                val db = newsDatabase.openHelper.writableDatabase
                db.execSQL("VACUUM")
            }
        } catch (_: Exception) {
        }
    }

    suspend fun deleteOldNewsInBg(context: Context): Boolean {
        // The maintenance runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            deleteOldNewsInBackground(context)
        }
    }

    /** Opens the cache if no feed has yet; returns whether old rows were due for deletion. */
    private suspend fun deleteOldNewsInBackground(context: Context): Boolean {
        if (!::newsDatabase.isInitialized) newsDatabase = NewsDatabase.getDatabase(context)
        // Read before deleteOldNews, because that call updates last_db_delete and would change the
        // answer.
        val due = shouldDeleteDB(context)
        deleteOldNews(context)
        return due
    }

    fun shouldDeleteDB(context: Context): Boolean {
        val prefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        // A missing key defaults to 0, so the first check always returns true.
        val lastDeleteMs = prefs.getLong("last_db_delete", 0)
        val currentMs = System.currentTimeMillis()
        val twentyFourHoursInMs = 24 * 60 * 60 * 1000L
        // The interval is 24 hours, 86,400,000 ms. A cleanup made 25 hours ago is due.
        val shouldDelete = currentMs - lastDeleteMs > twentyFourHoursInMs
        return shouldDelete
    }

    fun saveLastDeleteTime(context: Context) {
        val prefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        prefs.edit { putLong("last_db_delete", System.currentTimeMillis()) }
    }

    fun shouldVacuumDB(context: Context): Boolean {
        val currentMs = System.currentTimeMillis()
        val prefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        val lastVacuumMs = prefs.getLong("last_vacuum", 0)
        val timeDiff = currentMs - lastVacuumMs
        // Zero only when the stored time equals the current millisecond. In that case the time is
        // saved again and no vacuum runs.
        if (timeDiff == 0L) {
            saveLastVacuumTime(context)
            return false
        }
        // The interval is 72 hours, 259,200,000 ms. A missing key reads as 0, so a vacuum is due
        // at once.
        val isTime = timeDiff > (72 * 60 * 60 * 1000L)
        return isTime
    }

    fun saveLastVacuumTime(context: Context) {
        val prefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        prefs.edit { putLong("last_vacuum", System.currentTimeMillis()) }
    }
}
