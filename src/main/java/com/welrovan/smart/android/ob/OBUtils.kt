/*
 * Builds a title-sorted list of launchable apps for an activity, each with a label, an icon and an
 * optional category folder. getAllApps first turns the category map from AppCategories into a
 * package-to-category lookup. On Lollipop and later it walks every user profile through
 * LauncherApps, using the two service helpers. On older versions it asks the package manager for
 * launcher activities instead. Entries from the com.welrovan.smart.android package are left out in
 * both paths.
 */
package com.welrovan.smart.android.ob

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Process
import android.os.UserManager
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.dytheme.utils.AppCategories

object OBUtils {

    /**
     * On M and later the service is looked up by class, otherwise by name. If either lookup
     * throws, the name-based lookup runs again, and its cast throws if the service comes back
     * null.
     */
    fun getUserManager(context: Context): UserManager {
        return try {
            if (Utilities.ATLEAST_M) {
                context.getSystemService(UserManager::class.java)
            } else {
                context.getSystemService(Context.USER_SERVICE) as UserManager
            }
        } catch (e: Exception) {
            context.getSystemService(Context.USER_SERVICE) as UserManager
        }
    }

    /**
     * Uses the same lookup-and-retry pattern as getUserManager, here for LauncherApps.
     */
    fun getLauncherApps(context: Context): LauncherApps {
        return try {
            if (Utilities.ATLEAST_M) {
                context.getSystemService(LauncherApps::class.java)
            } else {
                context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
            }
        } catch (e: Exception) {
            context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        }
    }

    fun getAllApps(activity: Activity): List<LocalAppInfo> {
        val result: MutableList<LocalAppInfo> = ArrayList()
        val iconDPI = activity.resources.configuration.densityDpi

        // package name -> category folder
        val allSortApps = LinkedHashMap<String, String>()
        val allApps = AppCategories.getAllApps(activity.applicationContext)
        for ((key, apps) in allApps) {
            // Each package maps to the category whose list holds it. If a package appears under
            // several keys, the key iterated last wins.
            for (app in apps) allSortApps[app] = key
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For supported devices
            val launcherApps = getLauncherApps(activity)
            val userManager = getUserManager(activity)
            // Every profile is visited, so apps in other user profiles are listed too, each
            // LocalAppInfo carrying its profile handle.
            for (profile in userManager.userProfiles) {
                val apps = launcherApps.getActivityList(null, profile)
                for (app in apps) {
                    // Checked before every app. Once the activity is finishing or destroyed,
                    // everything gathered so far is dropped and an empty list is returned, the
                    // same result as a device with no apps.
                    if (activity.isFinishing || activity.isDestroyed) {
                        return emptyList()
                    }
                    val componentName = app.componentName
                    if (componentName.packageName != "com.welrovan.smart.android") {
                        val appInfo = LocalAppInfo(componentName, profile)
                        appInfo.title = app.label.toString()
                        // Apps from a profile other than the caller's own get the badged icon, so
                        // they can be told apart from same-named apps in the main profile.
                        if (profile != Process.myUserHandle()) {
                            appInfo.icon = app.getBadgedIcon(iconDPI)
                        } else {
                            appInfo.icon = app.getIcon(iconDPI)
                        }
                        // Stays null when the package is in no category.
                        appInfo.folder = allSortApps[componentName.packageName]
                        result.add(appInfo)
                    }
                }
            }

        } else {
            // For older devices
            val mainApps = Intent(Intent.ACTION_MAIN, null)
            mainApps.addCategory(Intent.CATEGORY_LAUNCHER)
            try {
                val pm = activity.packageManager
                // The profile is null on this path. A failing entry is skipped by the inner catch,
                // while a failing query leaves the result empty.
                for (ri in pm.queryIntentActivities(mainApps, 0)) {
                    try {
                        val packageName = ri.activityInfo.applicationInfo.packageName
                        val className = ri.activityInfo.name
                        val componentName = ComponentName(packageName, className)
                        if (componentName.packageName != "com.welrovan.smart.android") {
                            val appInfo = LocalAppInfo(componentName, null)
                            appInfo.title = ri.activityInfo.loadLabel(pm).toString()
                            appInfo.icon = ri.activityInfo.loadIcon(pm)
                            appInfo.folder = allSortApps[componentName.packageName]
                            result.add(appInfo)
                        }
                    } catch (ce: Exception) {
                    }
                }
            } catch (pme: Exception) {
            }
        }
        // allApps is the map AppCategories returned, so it is emptied in place here.
        allSortApps.clear()
        allApps.clear()
        if (result.size > 1) {
            // Titles are compared after trimming spaces and control characters and lowercasing.
            // For example, " Maps" and "calendar" become "maps" and "calendar", so calendar sorts
            // first. sortBy is stable, so equal titles keep the order they were found in.
            result.sortBy { it.title.trim { c -> c <= ' ' }.lowercase() }
        }
        return result
    }
}
