/*
 * Extension helpers for the news language preference, for turning HTML into plain text, and for
 * formatting timestamp strings as relative times or other date patterns. Each formatter returns
 * its input unchanged when parsing or formatting throws.
 */
package com.welrovan.smart.android.news.utils

import android.content.Context
import android.os.Build
import android.text.Html
import com.welrovan.smart.android.core.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Prefers news_language, else the lowercased key_language, else "en", and keeps only the part
 * before the first underscore, so "pt_BR" yields "pt".
 */
fun Context.getLang(): String {
    val lang =
        getSharedPreferences("pref_language", Context.MODE_PRIVATE).getString("key_language", null) ?: "en"
    val newsLang = getSharedPreferences("pref_language", Context.MODE_PRIVATE)
        .getString("news_language", null) ?: (lang.lowercase())
    return if(newsLang.contains("_")){
        newsLang.split("_").first()
    }else{
        newsLang
    }
}
/**
 * Uses commit(), so the value is written synchronously before returning; getLang reads it back
 * ahead of key_language.
 */
fun Context.setNewsLanguage(code: String) {
    getSharedPreferences("pref_language", Context.MODE_PRIVATE)
        .edit().putString("news_language", code).commit()
}
/**
 * Parses the string as HTML and returns its text content, using legacy mode on API 24 and up; any
 * exception returns the input.
 */
fun String.validateHtml(): String {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(this).toString()
        }
    } catch (e: Exception) {
        this
    }
}
fun String.toSmartTime(context: Context): String {
    try {
        // Parsed in the device's default time zone and locale, since the pattern carries no zone.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val date = inputFormat.parse(this) ?: return this
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { time = date }
        // A future time gives a negative difference, which falls into the "now" case.
        val diffInMillis = now.timeInMillis - then.timeInMillis
        val seconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis)
        val hours = TimeUnit.MILLISECONDS.toHours(diffInMillis)
        val days = TimeUnit.MILLISECONDS.toDays(diffInMillis)
        // Cases are checked in order: 90 minutes ago gives hours 1 and txt_hr, 30 hours ago gives
        // days 1 and the yesterday text, 3 days ago gives the weekday and time, and older dates
        // give the day and month, adding the year when it differs from now.
        return when {
            seconds < 60 -> context.getString(R.string.txt_now)
            minutes < 60 -> context.getString(R.string.txt_min, minutes)
            hours == 1L -> context.getString(R.string.txt_hr, hours)
            hours < 24 -> context.getString(R.string.txt_hrs, hours)
            days == 1L -> context.getString(
                R.string.txt_yesterday, SimpleDateFormat(
                    "hh:mm a", Locale.getDefault()).format(date))
            days in 2..6 -> { SimpleDateFormat("EEEE hh:mm a",
                Locale.getDefault()).format(date) }
            now.get(Calendar.YEAR) == then.get(Calendar.YEAR) -> SimpleDateFormat(
                "dd MMM hh:mm a",
                Locale.getDefault()
            ).format(date)
            else -> SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault()).format(date)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return this
}

fun String.toSmartTimeTbl(context: Context): String {
    try {
        // Expects English day and month names with the time read as UTC, as in the input once any
        // "UTC" text is removed.
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val pbDate = this.replace("UTC", "").trim()
        // A null parse returns the cleaned string, while a thrown exception returns the original.
        val date = sdf.parse(pbDate) ?: return pbDate
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { time = date }
        val diffInMillis = now.timeInMillis - then.timeInMillis
        val seconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis)
        val hours = TimeUnit.MILLISECONDS.toHours(diffInMillis)
        val days = TimeUnit.MILLISECONDS.toDays(diffInMillis)
        // Same buckets as toSmartTime; only the parsing step differs.
        return when {
            seconds < 60 -> context.getString(R.string.txt_now)
            minutes < 60 -> context.getString(R.string.txt_min, minutes)
            hours == 1L -> context.getString(R.string.txt_hr, hours)
            hours < 24 -> context.getString(R.string.txt_hrs, hours)
            days == 1L -> context.getString(
                R.string.txt_yesterday, SimpleDateFormat(
                    "hh:mm a", Locale.getDefault()
                ).format(date)
            )

            days in 2..6 -> {
                SimpleDateFormat(
                    "EEEE hh:mm a", Locale.getDefault()
                ).format(date)
            }

            now.get(Calendar.YEAR) == then.get(Calendar.YEAR) -> SimpleDateFormat(
                "dd MMM hh:mm a", Locale.getDefault()
            ).format(date)

            else -> SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault()).format(date)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return this
}

/**
 * Reformats between two SimpleDateFormat patterns, by default from the toSmartTime input shape to
 * day, short month and year.
 */
fun String.toFormattedDate(
    inputPattern: String = "yyyy-MM-dd'T'HH:mm:ss",
    outputPattern: String = "dd MMM yyyy"
): String {
    return try {
        val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
        val outputFormat = SimpleDateFormat(outputPattern, Locale.getDefault())
        val date = inputFormat.parse(this)
        outputFormat.format(date) ?: this
    } catch (e: Exception) {
        this
    }
}
