/*
 * Provides one process-wide Room database holding the theme, wallpaper, category, color, tag and
 * source tables, with DyConverters applied to their columns. getDatabase builds it lazily on the
 * first call, using double-checked locking, and every DAO accessor is reached through that shared
 * instance. resetDyThemeDao resets the sources on the IO executor.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.dytheme.db.dao.DyCategoriesDao
import com.welrovan.smart.android.dytheme.db.dao.DyColorsDao
import com.welrovan.smart.android.dytheme.db.dao.DyTagsDao
import com.welrovan.smart.android.dytheme.db.dao.DyThemesDao
import com.welrovan.smart.android.dytheme.db.dao.DyWallpapersDao
import com.welrovan.smart.android.dytheme.db.dao.SourceDao
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity

@Database(
    entities = [
        DyThemeEntity::class,
        DyWallpaperEntity::class,
        DyCategoryEntity::class,
        DyColorsEntity::class,
        DyTagsEntity::class,
        SourceEntity::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(DyConverters::class)
abstract class DyThemesDatabase : RoomDatabase() {

    abstract fun dyThemesDao(): DyThemesDao

    abstract fun dyColorsDao(): DyColorsDao

    abstract fun dyWallpapersDao(): DyWallpapersDao

    abstract fun dyCategoriesDao(): DyCategoriesDao

    abstract fun dyTagsDao(): DyTagsDao

    abstract fun sourceDao(): SourceDao

    companion object {
        const val DATABASE_NAME = "theme_center.db"
        private val LOG_TAG = "DyThemesDatabase"
        @Volatile
        private var INSTANCE: DyThemesDatabase? = null

        fun getDatabase(context: Context): DyThemesDatabase {
            Log.d(LOG_TAG, "Getting the database instance")

            return INSTANCE ?: synchronized(this) {
                // Checking again inside the lock means two threads that both missed the fast path
                // do not build two instances; the non-local return leaves getDatabase directly.
                INSTANCE?.let { return it }
                Log.d(LOG_TAG, "Creating new database instance")
                // Keeping the application context rather than the caller's context keeps the
                // singleton from being tied to an activity's lifetime.
                val appContext = context.applicationContext
                val instance = Room.databaseBuilder(
                    appContext,
                    DyThemesDatabase::class.java,
                    DATABASE_NAME
                ).build()
                INSTANCE = instance

                instance
            }
        }

        @JvmStatic
        fun resetDyThemeDao(context: Context) {
            // The call returns at once and the reset runs off the caller's thread; any exception
            // it throws is caught and dropped, so callers get no signal that it failed.
            AppExecutors.executeOnIoThread {
                try {
                    getDatabase(context).sourceDao().resetAllSources()
                } catch (_: Exception) {
                } finally {
                }
            }
        }
    }
}
