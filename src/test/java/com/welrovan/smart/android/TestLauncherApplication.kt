/*
 * onCreate walks SINGLETONS, whose entries each name a class and a static field, and resets each
 * field. It then clears Firebase's app instances and only after that runs the real onCreate, so
 * the app starts from empty statics.
 */
package com.welrovan.smart.android

/**
 * The app under test (robolectric.properties): the real LauncherApplication, with the app's
 * process-wide singletons cleared first, since Robolectric keeps static fields from test to test
 * while each test gets a new application.
 */
class TestLauncherApplication : LauncherApplication() {
    override fun onCreate() {
        for (entry in SINGLETONS) {
            // Each entry must hold a '#', because the destructuring takes the first two parts of
            // the split; an entry without one throws.
            val (cls, field) = entry.split('#')
            // A name that doesn't resolve, as a class or as a field, is skipped silently; any
            // other reflection failure escapes and stops onCreate.
            try {
                // Fields are looked up on the named class only and read and written with a null
                // receiver, so each must be static.
                val f = Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }
                // Long and boolean fields get 0 and false, because setting null on a primitive
                // throws. Collections are emptied in place, which keeps the same collection
                // object, and anything else is set to null.
                if (f.type == java.lang.Long.TYPE) f.setLong(null, 0)
                else if (f.type == java.lang.Boolean.TYPE) f.setBoolean(null, false)
                else if (MutableCollection::class.java.isAssignableFrom(f.type)) (f.get(null) as MutableCollection<*>).clear()
                else f.set(null, null)
            } catch (ignored: ClassNotFoundException) {
            } catch (ignored: NoSuchFieldException) {
            }
        }
        // Firebase's instances are cleared before super.onCreate so that the real start-up
        // initialises them anew rather than finding the previous test's.
        com.google.firebase.FirebaseApp.clearInstancesForTest()
        super.onCreate()
    }

    companion object {
        /**
         * Each string is a fully qualified class name, '#', then a field name. Besides the app's
         * own statics, the list resets cached instances of WorkManager and Firebase Messaging.
         */
        private val SINGLETONS = listOf(
            "com.welrovan.smart.android.LauncherAppState#INSTANCE",
            "com.welrovan.smart.android.settings.AppSettings#_instance",
            "com.welrovan.smart.android.settings.LockSetting#lock",
            "com.welrovan.smart.android.settings.SearchSettings#_instance",
            "com.welrovan.smart.android.search.utils.DataHandler#instance",
            "com.welrovan.smart.android.settings.ThemeSettings#_instance",
            "com.welrovan.smart.android.provider.DatabaseHandler#_instance",
            "com.welrovan.smart.android.diy.themepack.ThemeFactory#INSTANCE",
            "com.welrovan.smart.android.news.db.NewsDatabase#INSTANCE",
            "com.welrovan.smart.android.news.api.NewsApiRepository#apiService",
            "com.welrovan.smart.android.news.api.NewsApiRepository#newsDatabase",
            "com.welrovan.smart.android.news.model.NewsFeedConfig#feedData",
            "com.welrovan.smart.android.news.model.NewsFeedConfig#countryCode",
            "com.welrovan.smart.android.news.trends.TrendsApiFactory#countryCode",
            "com.welrovan.smart.android.dytheme.db.DyThemesDatabase#INSTANCE",
            "com.welrovan.smart.android.backup.Crash#lastCrash",
            "com.welrovan.smart.android.weather.common.WeatherApi#lastApiCall",
            "com.welrovan.smart.android.weather.common.WeatherApi#loadedApi",
            "com.welrovan.smart.android.weather.common.WeatherApi#loadingWeatherApi",
            "com.welrovan.smart.android.weather.common.WeatherApi#runnable",
            "com.welrovan.smart.android.weather.WeatherLayout#loadingWeather",
            "com.welrovan.smart.android.weather.util.GameZopUtils#gamesList",
            "com.welrovan.smart.android.weather.util.GameZopUtils#isRunning",
            "androidx.work.impl.WorkManagerImpl#sDelegatedInstance",
            "androidx.work.impl.WorkManagerImpl#sDefaultInstance",
            "com.google.firebase.messaging.FirebaseMessaging#store",
            "com.google.firebase.messaging.TopicsStore#topicsStoreWeakReference",
        )
    }
}
