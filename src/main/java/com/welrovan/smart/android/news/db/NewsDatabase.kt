/*
 * Supplies one shared Room database for the news table and its DAO. It is built on the first
 * getDatabase call and cached after that.
 */
package com.welrovan.smart.android.news.db

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [NewsEntity::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class NewsDatabase : RoomDatabase() {
    abstract fun newsDao(): NewsDao

    companion object {
        private const val LOG_TAG = "NewsDatabase"

        const val DATABASE_NAME = "news_feeds.db"

        /**
         * Volatile lets threads outside the lock see an instance that another thread has just
         * stored.
         */
        @Volatile
        private var INSTANCE: NewsDatabase? = null

        fun getDatabase(context: Context): NewsDatabase {
            Log.d(LOG_TAG, "Getting the news database instance")
            return INSTANCE ?: synchronized(this) {
                // Rechecks inside the lock, so two threads that both saw null build only one
                // database.
                INSTANCE?.let { return it }
                Log.d(LOG_TAG, "Creating new news database instance")
                // Uses the application context so the database does not hold on to an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    NewsDatabase::class.java,
                    DATABASE_NAME
                )

                    .build()

                INSTANCE = instance
                instance
            }
        }
    }
}
