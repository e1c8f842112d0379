/*
 * Keeps one read-only SQLite connection to a city database in a singleton shared by all callers.
 * init opens the local file if it exists and has an SQLite header. Otherwise, when the network is
 * up and the activity is not finishing, init starts a coroutine in the activity's lifecycle scope
 * that downloads a ZIP, extracts the named entry into the database path and then opens it.
 * searchCity returns an empty list until that connection exists, so a search made while the
 * download is still running finds nothing. close releases the connection.
 */
package com.welrovan.smart.android.weather.util

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.config.ServerConfig
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CloudDatabaseHelper {

    private const val DB_NAME = "locations_cloud.db"
    /**
     * Stays null until a file is opened. It is set either straight from init or later from the
     * download coroutine.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Reads up to 16 bytes and checks them as text for the SQLite header prefix. A short or
     * unreadable file fails the check, and a failed check sends init to the download path.
     */
    private fun isValidDB(dbFile: File): Boolean {
        val header = ByteArray(16)
        return try {
            dbFile.inputStream().use { fis ->
                fis.read(header)
            }
            String(header).startsWith("SQLite format")
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @SuppressLint("SdCardPath")
    fun init(activity: FragmentActivity) {
        try {
            val file = activity.applicationContext.getDatabasePath(DB_NAME)
            // A file that is missing or fails the header check is never opened here, so it is
            // replaced by a fresh download.
            if (file.exists() && isValidDB(file)) {
                database = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
            } else if (isNetworkAvailable(activity) && !activity.isFinishing) {
                activity.lifecycleScope.launch {
                    try {
                        // API 25 (N_MR1) and newer use the HTTPS address; older releases use the
                        // plain HTTP one.
                        val zipUrl =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                "https://files.example:8443/uploads/locations_cloud.zip"
                            } else {
                                "http://files.example/uploads/locations_cloud.zip"
                            }

                        // The archive entry must be named exactly DB_NAME, because extraction
                        // matches on that name.
                        val result = downloadAndExtractDatabase(file, ServerConfig.url(zipUrl), DB_NAME)

                        // The database is opened only after a successful extraction. If the
                        // download fails, database stays null and searches return empty lists.
                        if (result) {
                            database = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            // This runs only when the attempt above throws. It tries the fixed /data/data path
            // first, then /data/user/0, and opens whichever file exists.
            try {
                var dbFile =
                    File("/data/data/${activity.applicationContext.packageName}/databases/$DB_NAME")
                if (!dbFile.exists()) {
                    dbFile =
                        File("/data/user/0/${activity.applicationContext.packageName}/databases/$DB_NAME")
                }
                if (dbFile.exists()) {
                    database = SQLiteDatabase.openDatabase(
                        dbFile.path,
                        null,
                        SQLiteDatabase.OPEN_READONLY
                    )
                }
            } catch (e: Exception) {
                database = null
            }
        }
    }

    fun close() {
        database?.close()
    }

    @Throws(Exception::class)
    suspend fun downloadAndExtractDatabase(
        dbFile: File,
        dbZipUrl: String,
        extractFileName: String
    ): Boolean = withContext(Dispatchers.IO) {
        // The temporary file is created next to the database and deleted in finally, whether the
        // download succeeds or throws.
        val tempFile = File.createTempFile("db_download_temp", ".zip", dbFile.parentFile)

        try {
            // Download ZIP to temp file
            (URL(dbZipUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("User-Agent", "Mozilla/5.0")
                instanceFollowRedirects = true
            }.inputStream.use { input ->
                FileOutputStream(tempFile).use { output -> input.copyTo(output) }
            }

            // A download shorter than 100 bytes is treated as failed before the ZIP is read.
            if (!tempFile.exists() || tempFile.length() < 100) {
                throw IOException("Downloaded file is empty or corrupt")
            }

            // Extract specific file from ZIP
            var found = false
            // Entries are scanned in order. Only the first non-directory entry whose name equals
            // extractFileName is written over dbFile, and the loop then stops.
            ZipInputStream(FileInputStream(tempFile)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory && entry.name == extractFileName) {
                        dbFile.parentFile?.takeIf { !it.exists() }?.mkdirs()

                        FileOutputStream(dbFile).use { output ->
                            val buffer = ByteArray(4096)
                            var len: Int
                            while (zis.read(buffer).also { len = it } > 0) {
                                output.write(buffer, 0, len)
                            }
                        }
                        found = true
                        break
                    }
                    entry = zis.nextEntry
                }
            }

            if (!found) throw IOException("No valid file found in ZIP (looking for: $extractFileName)")

            // Result is true only if the entry was found and the extracted file is at least 1024
            // bytes. Every other outcome throws.
            if (!dbFile.exists() || dbFile.length() < 1024) {
                throw IOException("Extracted DB file is invalid or too small")
            }

            return@withContext true

        } finally {
            tempFile.delete()
        }
    }


    @Throws(IOException::class)
    suspend fun copyDatabaseFromUrl(dbFile: File, dbZipUrl: String): Boolean = withContext(Dispatchers.IO) {
        dbFile.parentFile?.takeIf { !it.exists() }?.mkdirs()

        URL(dbZipUrl).openStream().use { inputStream ->
            ZipInputStream(BufferedInputStream(inputStream)).use { zipIn ->
                zipIn.nextEntry ?: throw IOException("Zip archive is empty: $dbZipUrl")

                FileOutputStream(dbFile).use { out ->
                    val buffer = ByteArray(1024)
                    var len: Int
                    while (zipIn.read(buffer).also { len = it } > 0) {
                        out.write(buffer, 0, len)
                    }
                    out.flush()
                }
            }
        }
        return@withContext true
    }

    /**
     * Wraps the query in wildcards, so "par" becomes "%par%" and matches anywhere in name or cnt.
     * In SQL order, name matches come before cnt-only matches.
     */
    fun searchCity(c: Context, query: String): List<DatabaseUtils.City> {
        val db = database ?: return emptyList() // Guard nếu DB chưa mở
        val cities = mutableListOf<DatabaseUtils.City>()

        var cursor: android.database.Cursor? = null
        try {
            // Truyền query qua tham số để tránh SQL Injection
            val searchQuery = "%$query%"
            cursor = db.rawQuery(
                "SELECT * FROM cities WHERE name LIKE ? OR cnt LIKE ? ORDER BY CASE " +
                        "WHEN name LIKE ? THEN 1 " +
                        "WHEN cnt LIKE ? THEN 2 " +
                        "ELSE 3 END",
                arrayOf(searchQuery, searchQuery, searchQuery, searchQuery)
            )

            if (cursor.count > 0 && cursor.moveToFirst()) {
                do {
                    try {
                        // Column positions follow the table layout behind SELECT *: id, cnt, name,
                        // lat, lon. A row that throws while being read is skipped.
                        val id = cursor.getInt(0)
                        val countryCode = cursor.getString(1) // Dùng làm Tên quốc gia
                        val cityName = cursor.getString(2) // Dùng làm Tên thành phố
                        val lat = cursor.getDouble(3)
                        val lon = cursor.getDouble(4)

                        val city = DatabaseUtils.City().apply {
                            this.name = cityName // Tên thành phố gốc từ Cột 2
                            this.id = id
                            this.coord = DatabaseUtils.Coord().apply {
                                this.lat = lat
                                this.lon = lon
                            }
                            this.country = countryCode // Tên quốc gia/Mã quốc gia từ Cột 1
                        }
                        cities.add(city)
                    } catch (e: Exception) {
                    }
                } while (cursor.moveToNext())
            }

            // The final order comes from the comparator built from the query. Lists of zero or one
            // entry are returned as they are.
            if (cities.size > 1) {
                java.util.Collections.sort(cities, LocationDbHelper.CityComparator(query))
            }
        } catch (e: Exception) {
        } finally {
            cursor?.close() // Luôn đóng Cursor
        }
        return cities
    }
}
