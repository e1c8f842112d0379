/*
 * Collects launcher crash and empty-desktop diagnostics and uploads crash text as JSON to a report
 * endpoint. Crash text reaches postContent in one of two ways: directly from the uncaught
 * exception handler, or at start-up from a stacktrace file that findLatestCrashFile locates and
 * readCrashFile reads. postContent filters and throttles that text, then sendCrashV2 adds device
 * and install details and posts it with Retrofit. The static lastCrash timestamp is shared by
 * these paths: it is loaded lazily from the "crash" preferences, compared against a 10-second
 * window, and saved after a successful upload. Each uploaded report carries a per-install id from
 * getUserid, and the launcher database tables can be dumped as tab-separated text.
 */
package com.welrovan.smart.android.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.config.ServerConfig;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.news.trends.TrendsApiFactory;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.util.GameZopUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class Crash {
    private static final String USER_FILE = "user.lock";
    /**
     * Per-install id cached for the process lifetime once getUserid has resolved it.
     */
    private static String sID;
    /**
     * Milliseconds of the last report attempt or success; 0 means it has not yet been loaded from
     * the "time" key of the "crash" preferences.
     */
    private static long lastCrash = 0;
    /**
     * Copy of the persisted "db_error_2" counter, which caps empty-desktop snapshots; it is
     * refreshed from preferences on each sendEmptyWorkspaceError run.
     */
    private static int dbErrorCount = 0;

    /**
     * Retrofit endpoint description; sendCrashV2 wraps the base URL with ServerConfig.url before
     * building the client.
     */
    public interface API {
        public static final String _URL_BASE_V2 = "https://reports.example:8443/";

        @POST("api/v1/report")
        Call<ResponseBody> sendCrashV2(@Body RequestBody requestBody);
    }

    /**
     * The shared GameZopUtils.isRunning flag stops a second load from starting while one is in
     * flight. The callback clears the flag whether or not the load succeeded, but it passes the
     * result and runnable on to loadAppConfigAsync only on success.
     */
    public static void checkCountry(final Context context, final Runnable runnable) {
        if (GameZopUtils.isRunning) {
            return;
        }
        GameZopUtils.isRunning = true;
        TrendsApiFactory.INSTANCE.loadCountry(context, (success, result) -> {
            GameZopUtils.isRunning = false;
            if (success) {
                GameZopUtils.loadAppConfigAsync(context, result, runnable);
            }
        });
    }

    /**
     * Passing null content makes postContent read the report text from the file itself; when no
     * recent file exists, nothing is sent.
     */
    public static void onStart(Context context, File dir) {
        File latestCrashFile = findLatestCrashFile(dir);
        if (latestCrashFile != null) {
            postContent(context, null, latestCrashFile);
        }
    }

    // Returns the first crash file modified within the last 36 hours
    private static File findLatestCrashFile(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        try {
            // File.listFiles gives no guaranteed order, so with several recent files the one
            // chosen depends on the file system.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // 129600000 ms is 36 × 3600 × 1000, so a file touched 35 hours ago qualifies
                    // and one touched 37 hours ago does not.
                    if (file.isFile() && System.currentTimeMillis() - file.lastModified() < 129600000) {
                        return file;
                    }
                }
                return null;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null for a null file or on any IOException; otherwise it decodes the bytes as UTF-8.
     */
    private static String readCrashFile(File file) {
        if (file == null) {
            return null;
        }
        try {
            FileInputStream stream = new FileInputStream(file.getAbsolutePath());
            // The buffer is sized from available() and filled with a single read call.
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            stream.close();
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The work runs on the IO executor, so the database reads and the synchronous preference
     * commit stay off the caller's thread.
     */
    public static void sendEmptyWorkspaceError(final Context context, int pageCount, int hotseatCount) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
                // A quick exit using the in-memory counter before the stored value is reloaded
                // below.
                if (dbErrorCount > 2) {
                    return;
                }
                if (lastCrash == 0) {
                    lastCrash = sharedPreferences.getLong("time", 0L);
                }
                dbErrorCount = sharedPreferences.getInt("db_error_2", 0);
                // Two conditions gate a snapshot: at least 10 seconds since lastCrash, and fewer
                // than 2 recorded snapshots. Starting from a stored 0, two non-empty snapshots
                // raise the counter to 2, and every later call then stops here.
                if (System.currentTimeMillis() - lastCrash >= 10000 && dbErrorCount < 2) {
                    try {
                        String snapshot = exportDatabaseSnapshotToText(context);
                        // An empty snapshot means every favorite sits on the desktop or hotseat,
                        // so it is neither counted nor timestamped.
                        if (snapshot.isEmpty()) {
                            return;
                        }
                        lastCrash = System.currentTimeMillis();
                        dbErrorCount++;
                        // commit() writes synchronously, so the new count is on disk before the
                        // task ends.
                        sharedPreferences.edit().putInt("db_error_2", dbErrorCount).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Dumps the favorites and workspaceScreens tables as tab-separated text. Flag 1 is
     * SQLiteDatabase.OPEN_READONLY. Errors are written into the returned text instead of being
     * thrown, so the caller always gets a string.
     */
    private static String exportDatabaseToText(Context context) {
        try {
            SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("launcher.db").getAbsolutePath(), null, 1);
            StringBuilder builder = new StringBuilder();
            Cursor cursor = database.rawQuery("SELECT * FROM favorites", null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    StringBuilder header = new StringBuilder();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        header.append(cursor.getColumnName(i));
                        if (i < cursor.getColumnCount() - 1) {
                            header.append("\t|\t");
                        }
                    }
                    builder.append("Fav_Count=>");
                    // The count printed here includes hotseat rows, even though those rows are
                    // left out of the listing below.
                    builder.append(cursor.getCount());
                    builder.append("\n");
                    builder.append(header);
                    builder.append("\n");
                    int hotseatCount = 0;
                    while (true) {
                        StringBuilder row = new StringBuilder();
                        int column = 0;
                        int skipRow = 0;
                        while (true) {
                            if (column >= cursor.getColumnCount()) {
                                break;
                            }
                            // Cursor type 1 is FIELD_TYPE_INTEGER and 3 is FIELD_TYPE_STRING;
                            // null, float and blob cells are written as empty text.
                            int type = cursor.getType(column);
                            if (type == 1) {
                                // Hotseat items (container -101) are only counted, not listed
                                if (column == 3 && -101 == cursor.getInt(column)) {
                                    hotseatCount++;
                                    // Breaking here abandons the rest of the row's columns, and
                                    // skipRow keeps the partial row out of the output.
                                    skipRow = 1;
                                    break;
                                }
                                row.append(cursor.getInt(column));
                            } else if (type == 3) {
                                row.append(cursor.getString(column));
                            } else {
                                row.append("");
                            }
                            if (column < cursor.getColumnCount() - 1) {
                                row.append("\t|\t");
                            }
                            column++;
                        }
                        if (skipRow == 0) {
                            builder.append(row);
                            builder.append("\n");
                        }
                        // The favorites cursor is closed only on this normal end; if an exception
                        // occurs it is left open and the stack trace is appended instead.
                        if (!cursor.moveToNext()) {
                            cursor.close();
                            builder.append("Total Hotseat in db:");
                            builder.append(hotseatCount);
                            break;
                        }
                    }
                } catch (Exception e) {
                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    builder.append("Error loading db Content \n");
                    builder.append(stringWriter);
                }
            }
            // Screen rows use a bare tab between cells, while the header uses "\t|\t", so the
            // columns do not line up with the header text.
            Cursor screensCursor = database.rawQuery("SELECT * FROM workspaceScreens", null);
            if (screensCursor != null && screensCursor.moveToFirst()) {
                try {
                    StringBuilder header = new StringBuilder();
                    for (int i = 0; i < screensCursor.getColumnCount(); i++) {
                        header.append(screensCursor.getColumnName(i));
                        if (i < screensCursor.getColumnCount() - 1) {
                            header.append("\t|\t");
                        }
                    }
                    builder.append("\n\n");
                    builder.append(header);
                    builder.append("\n");
                    do {
                        StringBuilder row = new StringBuilder();
                        for (int i = 0; i < screensCursor.getColumnCount(); i++) {
                            int type = screensCursor.getType(i);
                            if (type == 1) {
                                row.append(screensCursor.getInt(i));
                            } else if (type == 3) {
                                row.append(screensCursor.getString(i));
                            } else {
                                row.append("");
                            }
                            if (i < screensCursor.getColumnCount() - 1) {
                                row.append("\t");
                            }
                        }
                        builder.append(row);
                        builder.append("\n");
                    } while (screensCursor.moveToNext());
                    screensCursor.close();
                } catch (Exception e) {
                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    builder.append("Error loading db Content \n");
                    builder.append(stringWriter);
                }
            }
            database.close();
            return builder.toString();
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            return "Error loading db file \n" + stringWriter;
        }
    }

    // Returns an empty string when every favorite lives on the desktop or the hotseat
    private static String exportDatabaseSnapshotToText(Context context) {
        // addInformation writes a "Version:" line at the top, so these snapshots share the header
        // format of crash reports.
        StringBuilder builder = new StringBuilder();
        try {
            // Opens the database read-only (flag 1); a missing file or open failure falls through
            // to the outer catch, which returns the text gathered so far.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("launcher.db").getAbsolutePath(), null, 1);
            CustomExceptionHandler.addInformation(context, builder);
            builder.append("\n");
            builder.append("Database Snapshot in case of empty desktop:");
            builder.append("\n");
            Cursor cursor = database.rawQuery("SELECT * FROM favorites", null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    int count = cursor.getCount();
                    builder.append("Total favorites:");
                    builder.append(count);
                    builder.append("\t = ");
                    int folderCount = 0;
                    int widgetCount = 0;
                    int boosterCount = 0;
                    int clockWidgetCount = 0;
                    int hotseatCount = 0;
                    int appCount = 0;
                    int desktopCount = 0;
                    do {
                        // Column 3 is the container, column 9 the item type
                        if (cursor.getType(3) == 1) {
                            if (-101 == cursor.getInt(3)) {
                                hotseatCount++;
                            } else if (-100 == cursor.getInt(3)) {
                                desktopCount++;
                                int itemType = cursor.getInt(9);
                                if (itemType == 2) {
                                    folderCount++;
                                } else if (itemType == 0 || itemType == 1) {
                                    appCount++;
                                } else if (itemType == 4) {
                                    widgetCount++;
                                } else if (itemType == 7) {
                                    boosterCount++;
                                } else if (itemType == 6) {
                                    clockWidgetCount++;
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                    builder.append("(Hotseat apps count:");
                    builder.append(hotseatCount);
                    builder.append("\t + ");
                    builder.append("Desktop apps count:");
                    builder.append(desktopCount);
                    builder.append(")\n\n");
                    builder.append("Apps count:");
                    builder.append(appCount);
                    builder.append("\t");
                    builder.append("Folder count:");
                    builder.append(folderCount);
                    builder.append("\t");
                    builder.append("Widgets count:");
                    builder.append(widgetCount);
                    builder.append("\t");
                    builder.append("booster count:");
                    builder.append(boosterCount);
                    builder.append("\t");
                    builder.append("clock widget count:");
                    builder.append(clockWidgetCount);
                    builder.append("\t");
                    builder.append("\n");
                    // For example, 10 favorites with 3 in the hotseat and 7 on the desktop give 10
                    // == 10 and an empty string. If 2 of the 10 sit inside folders, 8 != 10 and
                    // the full table is dumped.
                    int placedCount = desktopCount + hotseatCount;
                    if (count == placedCount) {
                        cursor.close();
                        return "";
                    }
                    if (count > 0) {
                        // Rewinds after the counting pass so that every row, hotseat rows
                        // included, is printed.
                        cursor.moveToFirst();
                        StringBuilder header = new StringBuilder();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            header.append(cursor.getColumnName(i));
                            if (i < cursor.getColumnCount() - 1) {
                                header.append("\t|\t");
                            }
                        }
                        builder.append("Complete DB: \n");
                        builder.append(header);
                        builder.append("\n");
                        do {
                            StringBuilder row = new StringBuilder();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                int type = cursor.getType(i);
                                String value = "";
                                // Each cell is read under its own try, so one unreadable cell
                                // leaves an empty value without losing the row.
                                try {
                                    if (type == 1) {
                                        value = "" + cursor.getInt(i);
                                    } else if (type == 3) {
                                        value = cursor.getString(i);
                                    }
                                } catch (Exception ignored) {
                                }
                                row.append(value);
                                if (i < cursor.getColumnCount() - 1) {
                                    row.append("\t|\t");
                                }
                            }
                            builder.append(row);
                            builder.append("\n");
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    builder.append("Error reading favourite table \n");
                    builder.append(stringWriter);
                }
            }
            // Only the number of workspace screens is reported, not their contents.
            Cursor screensCursor = database.rawQuery("SELECT * FROM workspaceScreens", null);
            if (screensCursor != null && screensCursor.moveToFirst()) {
                try {
                    builder.append("workspace Screens count:");
                    builder.append(screensCursor.getCount());
                    builder.append("\n");
                    screensCursor.close();
                } catch (Exception e) {
                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    builder.append("Error reading screen table \n");
                    builder.append(stringWriter);
                }
            }
            database.close();
            return builder.toString();
        } catch (Exception e) {
            // The error text is appended after any header already written, so this path never
            // returns an empty string and sendEmptyWorkspaceError counts it as a snapshot.
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            builder.append("Error loading db file \n").append(stringWriter);
            return builder.toString();
        }
    }

    /**
     * Decides whether a report is sent and applies the shared 10-second throttle. Nothing happens
     * unless LauncherApplication.LAUNCHER_SEND_CRASH is set.
     */
    static void postContent(final Context context, String content, final File file) {
        if (!LauncherApplication.LAUNCHER_SEND_CRASH) {
            return;
        }
        String report = content;
        // With no direct content, the text comes from the file. An unreadable or empty file is
        // deleted. A file whose text lacks the current "Version: " line written by addInformation
        // is kept on disk but not sent.
        if (report == null || report.isEmpty()) {
            if (file != null && file.exists()) {
                report = readCrashFile(file);
            }
            if (report == null || report.isEmpty()) {
                if (file != null) {
                    file.delete();
                    return;
                }
                return;
            } else if (!report.contains("Version: " + context.getString(R.string.version_name))) {
                return;
            }
        }
        // Loaded only once per process; afterwards the in-memory value is authoritative until a
        // successful upload saves a new one.
        if (lastCrash == 0) {
            lastCrash = context.getSharedPreferences("crash", Context.MODE_PRIVATE).getLong("time", 0L);
        }
        // A second crash within 10 seconds of the last one terminates the process
        if (System.currentTimeMillis() - lastCrash < 10000) {
            // The process ends here without uploading, so the written stacktrace file stays on
            // disk for onStart to send on a later launch if it is still within 36 hours.
            System.exit(0);
            return;
        }
        // Set before the asynchronous upload starts, so a second report within 10 seconds exits
        // even if the first upload has not completed.
        lastCrash = System.currentTimeMillis();
        sendCrashV2(context, file, report);
    }

    /**
     * Builds the JSON payload and posts it. Any failure while building the payload aborts
     * silently. Devices below API 22 (LOLLIPOP_MR1) build the payload but never send it.
     */
    private static void sendCrashV2(final Context context, final File file, String content) {
        JSONObject jsonObject = new JSONObject();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            long firstInstallTime = packageInfo.firstInstallTime;
            long lastUpdateTime = packageInfo.lastUpdateTime;
            // updatetime stays empty when the app has not been updated since install, meaning the
            // install and update times are equal.
            String updateDate = firstInstallTime < lastUpdateTime ? new Date(lastUpdateTime).toString() : "";
            String installDate = new Date(firstInstallTime).toString();
            jsonObject.put("userid", getUserid(context));
            jsonObject.put("installtime", installDate);
            jsonObject.put("updatetime", updateDate);
            jsonObject.put("appversion", "" + versionCode);
            jsonObject.put("androidversion", "" + Build.VERSION.RELEASE);
            jsonObject.put("device", Build.DEVICE);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("product", Build.PRODUCT);
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("apiversion", "" + Build.VERSION.SDK_INT);
            jsonObject.put("locale", "" + Locale.getDefault());
            jsonObject.put("errorcontent", content);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }
        RequestBody body;
        try {
            body = RequestBody.create(jsonObject.toString(), MediaType.parse("application/json; charset=utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The two header values are read once and captured by the interceptor, which adds them as
        // "user" and "keypass" on the request.
        final String key = WeatherApi.getKey();
        final String key2 = WeatherApi.getKey2();
        // A new OkHttpClient and Retrofit instance are created for every report.
        new Retrofit.Builder().baseUrl(ServerConfig.url(API._URL_BASE_V2)).client(new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();
            requestBuilder.header("user", key);
            requestBuilder.header("keypass", key2);
            return chain.proceed(requestBuilder.build());
        }).build()).build().create(API.class).sendCrashV2(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        Crash.lastCrash = System.currentTimeMillis();
                        context.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().putLong("time", Crash.lastCrash).apply();
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends the same JSON over a plain HttpURLConnection on a new thread, treating only HTTP 200
     * as success; on success it updates the same preferences and deletes the file as sendCrashV2
     * does.
     */
    private static void sendCrashLegacyV2(final Context context, final File file, final JSONObject jsonObject) {
        new Thread(() -> {
            try {
                byte[] bytes = jsonObject.toString().getBytes("UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(ServerConfig.url("https://reports.example:8443/api/v1/report")).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("user", WeatherApi.getKey());
                connection.setRequestProperty("keypass", WeatherApi.getKey2());
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                connection.setDoOutput(true);
                connection.getOutputStream().write(bytes);
                if (connection.getResponseCode() == 200) {
                    lastCrash = System.currentTimeMillis();
                    context.getSharedPreferences("crash", Context.MODE_PRIVATE).edit().putLong("time", lastCrash).apply();
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The method is synchronized so concurrent first calls create the id file only once. The UUID
     * is stored in user.lock under the app's files directory and reused across launches.
     */
    public static synchronized String getUserid(Context context) {
        if (sID == null) {
            File file = new File(context.getFilesDir(), USER_FILE);
            try {
                if (!file.exists()) {
                    writeInstallationFile(file);
                }
                sID = readInstallationFile(file);
            } catch (Exception e) {
                e.printStackTrace();
                // If the file cannot be created or read, a hex timestamp is used; it is cached in
                // memory only, so each new process falls back to the file again.
                sID = Long.toHexString(System.currentTimeMillis());
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile file = new RandomAccessFile(installation, "r");
        // The whole file is read at once and decoded with the platform default charset, matching
        // the encoding used by writeInstallationFile.
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream stream = new FileOutputStream(installation);
        // The file holds only the UUID's canonical string form, with no newline, so
        // readInstallationFile returns it unchanged.
        stream.write(UUID.randomUUID().toString().getBytes());
        stream.close();
    }
}
