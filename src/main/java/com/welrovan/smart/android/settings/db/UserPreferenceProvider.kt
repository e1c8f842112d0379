/*
 * Stores user settings as rows of key, type name and text value in one SQLite table, exposed
 * through a ContentProvider, and copies older SharedPreferences values into it once. onCreate
 * opens the database through the lazy helper and turns on write-ahead logging. In the process
 * named "com.welrovan.smart.android" it then runs migrateIfNeeded, which passes each preference
 * file to migratePrefFileDb, then to putValue, inside a transaction, and finally records a done
 * flag. Clients insert rows, which replace any row with the same key, and query the table; update
 * and delete change nothing.
 */
package com.welrovan.smart.android.settings.db

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.util.Log
import com.welrovan.smart.android.common.getProcessName

class UserPreferenceProvider : ContentProvider() {
    companion object {
        val AUTHORITY = "com.welrovan.smart.android.user_preference"
        @JvmField
        val CONTENT_URI = Uri.parse("content://com.welrovan.smart.android.user_preference")
        private const val DB_NAME = "user_pref.db"
        private const val DB_VERSION = 1
        const val TABLE_NAME = "user_settings"
        const val MIGRATION_DONE_KEY = "settings_migration_done"

        /**
         * Keeps a second migration from starting while one is in progress; it is cleared before
         * each return that follows setting it.
         */
        private var isRunning = false;

        private fun migrateIfNeeded(context: Context, db: SQLiteDatabase?) {
            if (db == null) return

            if (isRunning) {
                logMessage("Already running")
                return
            }
            isRunning = true
            val prefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE)
            val currentVersion = prefs.getInt("version", 0)
            val isMigrated = prefs.getBoolean(MIGRATION_DONE_KEY, false)
            // A missing "version" key reads as 0, so nothing is copied and the done flag stays
            // unset, leaving a later start free to try again.
            if (isMigrated || currentVersion == 0) {
                logMessage("Already migrated or not needed" + currentVersion)
                isRunning = false
                return
            }
            val securityPref = context.getSharedPreferences(
                "_pref_screenlock",
                Context.MODE_PRIVATE
            )
            // With no key list, every entry of this file is copied.
            migratePrefFileDb(db, securityPref)

            val sp = context.getSharedPreferences("app", Context.MODE_PRIVATE)

            migratePrefFileDb(
                db, sp, listOf(
                    "pref_key__icon_pack_type",
                    "pref_key__icon_pack",
                    "pref_pattern",
                    "pref_passcode_digit",
                    "pref_passcode_4",
                    "pref_passcode_5",
                    "pref_passcode_6",
                )
            )
            // Written after both files are processed. Because migratePrefFileDb catches its own
            // exceptions, the flag is set whether or not those transactions committed.
            val editor = prefs.edit()
            editor.putBoolean(MIGRATION_DONE_KEY, true)
            editor.apply()
            isRunning = false
        }

        // Only the listed keys are migrated; an empty list migrates every key
        private fun migratePrefFileDb(db: SQLiteDatabase, sp: SharedPreferences, keys: List<String> = emptyList()) {
            // Example: with keys ["a"], an entry "b" is skipped below, while "a" is copied.
            val allEntries = sp.all ?: return
            try {
                // One transaction per file: all rows commit together at setTransactionSuccessful.
                // An exception before that leaves endTransaction to roll back this file's rows.
                db.beginTransaction()

                allEntries.forEach { (key, value) ->
                    if (key == null || (keys.isNotEmpty() && keys.contains(key) == false)) {
                        return@forEach
                    }
                    if (value == null) return@forEach
                    when (value) {
                        is Boolean -> {
                            // Example: true is stored as "1" with type "Bool".
                            putValue(db, key, (if (value) "1" else "0"), KeyType.Bool)
                        }

                        is Int -> {
                            putValue(db, key, value.toString(), KeyType.Int)
                        }

                        is Long -> {
                            putValue(db, key, value.toString(), KeyType.Long)
                        }

                        is Float -> {
                            // Example: 1.5f is stored as "1.5" with type "Float".
                            putValue(db, key, value.toString(), KeyType.Float)
                        }

                        is String -> {
                            putValue(db, key, value.toString(), KeyType.String)
                        }
                        is Double -> {
                            putValue(db, key, value.toString(), KeyType.Double)
                        }

                        is MutableSet<*> -> {
                            // Example: {"a","b"} is stored as "a%%%b", the separator of
                            // AppSettingsBase's lists; a "%%%" inside an item becomes "§§§".
                            // Item order follows the set's iteration order.
                            val originalList = value as MutableSet<String>
                            val protectedList = originalList.map { it.replace("%%%", "§§§") }
                            val joinedString = protectedList.joinToString("%%%")
                            putValue(db, key, joinedString, KeyType.StringList)
                        }

                        else -> {
                            // Values of any other type are logged and left out of the table.
                            Log.d("TAG", "Type not found " + value::class.java.simpleName)
                        }

                    }

                }
                // Reached only if the loop finished without throwing.
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                logMessage("Error " + e.toString())
            } finally {
                db.endTransaction()
            }

        }

        /**
         * Builds one row from the UserPrefrence column names and inserts it with CONFLICT_REPLACE.
         * A second value for the same key therefore replaces the earlier row. Errors are logged
         * and not rethrown, so one bad insert does not stop the caller's transaction.
         */
        private fun putValue(db: SQLiteDatabase, key: String, value: String, type: KeyType) {
            try {
                val values = ContentValues().apply {
                    put(UserPrefrence.key, key)
                    put(UserPrefrence.value, value)
                    put(UserPrefrence.type, type.name)
                }
                db.insertWithOnConflict(
                    UserPreferenceProvider.TABLE_NAME,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                logMessage("Migrating-> $values")
            } catch (e: Exception) {
                Log.d("TAG", "Error while inserting ", e)
            }
        }

        private fun logMessage(msg: String) {
            Log.d("UserPreferenceProvider", msg)
        }
    }


    /**
     * The helper is built on first use, once the provider's context is set; onCreate's call to
     * getDb is normally that first use.
     */
    private val dbHelper by lazy { UserPrefDBHelper(context) }
    override fun onCreate(): Boolean {
        context?.let { ctx ->
            val db = getDb()
            // Write-ahead logging is enabled for every process, before the main-process check
            // below.
            db?.enableWriteAheadLogging()
            val currentProcessName = getProcessName(ctx)
            // Only the process named exactly "com.welrovan.smart.android" migrates. Other
            // processes still get the database and write-ahead logging.
            if (currentProcessName != "com.welrovan.smart.android") {
                logMessage("Not main process to migrate $currentProcessName")
                return@let
            }
            // Migration runs synchronously while the provider is being created.
            migrateIfNeeded(ctx, db)
        }

        return true
    }

    /**
     * Locks on the provider instance. Every branch returns the same writable database, and the
     * read-only check only adds a log line for other processes.
     */
    @Synchronized
    private fun getDb(): SQLiteDatabase? {
        val db = dbHelper.writableDatabase

        if (db.isReadOnly) {
            val currentProcessName = context?.let { getProcessName(it) }
            if (currentProcessName != null && currentProcessName != "com.welrovan.smart.android") {
                logMessage("Not main process to migrate $currentProcessName")
                return db
            }
            context?.let { }
        }
        return db
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val db = getDb()
        db?.let {
            // Returns the request uri unchanged rather than a uri for the new row.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            return uri
        }
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Reads through the helper directly instead of getDb, so it does not take that lock. The
        // uri is not used to pick rows, and there is no grouping.
        val db = dbHelper.writableDatabase
        return db?.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    /**
     * The constant's name is stored as text in the type column, so renaming a constant changes
     * what new rows store and stops it matching existing rows.
     */
    enum class KeyType {
        Int,
        Bool,
        Float,
        Double,
        String,
        StringList,
        Long
    }

    private class UserPrefDBHelper(ctx: Context?) : SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // The UNIQUE constraint with ON CONFLICT REPLACE means any insert of an existing
            // pref_key deletes the old row, even without CONFLICT_REPLACE on the insert.
            db.execSQL(
                "CREATE TABLE $TABLE_NAME (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "${UserPrefrence.key} TEXT," +
                        "${UserPrefrence.type} TEXT," +
                        "${UserPrefrence.value} TEXT," +
                        "UNIQUE(${UserPrefrence.key}) ON CONFLICT REPLACE)"
            );
        }

        /**
         * Dropping the table loses every stored setting. The migration flag in "app_version" stays
         * set, so the values are not copied again.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            onCreate(db)
        }
    }

    /**
     * Column names shared by the table definition and putValue; clients inserting or querying must
     * use the same strings.
     */
    private object UserPrefrence {
        const val key = "pref_key"
        const val type = "type"
        const val value = "value"
    }
}
