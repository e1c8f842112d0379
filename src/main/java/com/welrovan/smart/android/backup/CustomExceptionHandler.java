/*
 * Replaces the thread's uncaught-exception handling to build a text crash report. The report holds
 * a timestamp, app and device details from addInformation, and the stack trace. It is saved as a
 * .stacktrace file under localPath and then passed to Crash.postContent and Log.sendCrash. The
 * previous default handler is captured in the constructor, so this object must be created before
 * it is installed as the default handler. That handler is called only when no Context was
 * supplied.
 */
package com.welrovan.smart.android.backup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.welrovan.smart.android.utils.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final String localPath;
    private final Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * Produces names like File_<Mon>_<dd>_<hh>_<mm>_<ss>.stacktrace with a 12-hour hour and no
     * AM/PM field, in the default locale.
     */
    private final DateFormat mDateTimeStampFormat = new SimpleDateFormat("MMM_dd_hh_mm_ss", Locale.getDefault());
    /**
     * When true, the memory helpers use the int-returning StatFs getters instead of the long ones.
     */
    boolean old = false;

    public CustomExceptionHandler(Context context, String localPath, String url) {
        this.localPath = localPath;
        this.context = context;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();
        String baseName = "File_" + this.mDateTimeStampFormat.format(new Date());
        String fileName = baseName + ".stacktrace";
        StringBuilder sb = new StringBuilder();
        Date date = new Date();
        sb.append("Error Report collected on : ");
        sb.append(date.toString());
        sb.append("\n\n");
        sb.append("Information :");
        sb.append('\n');
        addInformation(this.context, sb);
        sb.append('\n');
        sb.append('\n');
        sb.append("Stack:\n");
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        sb.append(stringWriter.toString());
        printWriter.close();
        sb.append('\n');
        sb.append("**** End of current Report ***");
        String report = sb.toString();
        // Writing the file first lets onStart find and resend the report if postContent ends the
        // process or the upload fails.
        if (this.localPath != null) {
            writeToFile(report, fileName);
        }
        Context context = this.context;
        if (context != null) {
            // With a Context present, the handler returns after reporting, so the captured default
            // handler is never called on this path.
            Crash.postContent(context, report, new File(this.localPath + "/" + fileName));
            Log.sendCrash(report);
            restart();
            return;
        }
        this.defaultUEH.uncaughtException(thread, throwable);
    }

    private void writeToFile(String stacktrace, String filename) {
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(this.localPath + "/" + filename));
            bufferedWriter.write(stacktrace);
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    StatFs getStatFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    private long getAvailableInternalMemorySize(StatFs statFs) {
        // Both ternaries have type long, so the int getters are widened before multiplying. For
        // example, 4096-byte blocks × 1000 available blocks give 4,096,000 bytes.
        return (this.old ? statFs.getBlockSize() : statFs.getBlockSizeLong()) * (this.old ? statFs.getAvailableBlocks() : statFs.getAvailableBlocksLong());
    }

    private long getTotalInternalMemorySize(StatFs statFs) {
        return (this.old ? statFs.getBlockSize() : statFs.getBlockSizeLong()) * (this.old ? statFs.getBlockCount() : statFs.getBlockCountLong());
    }

    /**
     * Also used by Crash's database snapshot. The "Version: " line written here is the marker
     * postContent checks before uploading a crash file.
     */
    public static void addInformation(Context context, StringBuilder sb) {
        sb.append("Locale: ");
        sb.append(Locale.getDefault());
        sb.append('\n');
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("Version: ");
            sb.append(packageInfo.versionName);
            sb.append('\n');
            sb.append("Package: ");
            sb.append(packageInfo.packageName);
            sb.append('\n');
            sb.append("Token: ");
            sb.append(context.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getString("token", ""));
            sb.append('\n');
        } catch (Exception ignored) {
            sb.append("Could not get Version information for ");
            sb.append(context.getPackageName());
        }
        sb.append("Phone Model: ");
        sb.append(Build.MODEL);
        sb.append('\n');
        sb.append("Android Version: ");
        sb.append(Build.VERSION.RELEASE);
        sb.append('\n');
        sb.append("API: ");
        sb.append(Build.VERSION.SDK_INT);
        sb.append('\n');
        sb.append("Brand: ");
        sb.append(Build.BRAND);
        sb.append('\n');
        sb.append("Device: ");
        sb.append(Build.DEVICE);
        sb.append('\n');
        sb.append("Model: ");
        sb.append(Build.MODEL);
        sb.append('\n');
        sb.append("Product: ");
        sb.append(Build.PRODUCT);
        sb.append('\n');
        sb.append("Type: ");
        sb.append(Build.TYPE);
        sb.append('\n');
    }

    private void restart() {
    }
}
