/*
 * Fills a RecyclerView with a limited number of entries built from installed apps. setApps groups
 * the apps by their folder value, wraps each named group of two or more apps in a FolderItem,
 * moves folders ahead of single apps and keeps the first numHotseat entries. View type 0 inflates
 * a folder cell that previews up to four icons, and any other type inflates a single-app cell. The
 * list stays empty until setApps is called.
 */
package com.welrovan.smart.android.ob

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welrovan.smart.android.R

class FoldersAdapter() :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Mixes FolderItem and LocalAppInfo objects, and only setApps writes to it. getItemViewType
     * and onBindViewHolder branch on the runtime class.
     */
    private val items: MutableList<Any> = ArrayList()

    companion object {
        class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val appIconImageView: ImageView = itemView.findViewById(R.id.iv_appicon)
            private val appTitleTextView: TextView = itemView.findViewById(R.id.tv_app_name)
            /**
             * A null app leaves the previous icon and title in a recycled view.
             */
            fun bind(appInfo: LocalAppInfo?) {
                if (appInfo != null) {
                    appIconImageView.setImageDrawable(appInfo.icon)
                    appTitleTextView.text = appInfo.title
                }
            }
        }

        class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val appTitleTextView: TextView = itemView.findViewById(R.id.tv_app_name)
            private val app1: ImageView = itemView.findViewById(R.id.iv_appicon1)
            private val app2: ImageView = itemView.findViewById(R.id.iv_appicon2)
            private val app3: ImageView = itemView.findViewById(R.id.iv_appicon3)
            private val app4: ImageView = itemView.findViewById(R.id.iv_appicon4)

            fun bind(appInfo: FolderItem) {

                appTitleTextView.text = appInfo.name

                val appslist = appInfo.apps

                // Folders built by setApps always hold at least two apps. With two, the icons sit
                // left and right at mid height. With three, the first sits top centre and the next
                // two fill the app3 and app4 slots.
                when (appslist.size) {
                    2 -> {
                        app1.setImageDrawable(appslist.get(0).icon)
                        app2.setImageDrawable(appslist.get(1).icon)
                        (app1.layoutParams as FrameLayout.LayoutParams).gravity =
                            android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                        (app2.layoutParams as FrameLayout.LayoutParams).gravity =
                            android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL

                        app1.visibility = android.view.View.VISIBLE
                        app2.visibility = android.view.View.VISIBLE
                        app3.visibility = android.view.View.GONE
                        app4.visibility = android.view.View.GONE
                    }
                    3 -> {
                        app1.setImageDrawable(appslist.get(0).icon)
                        app3.setImageDrawable(appslist.get(1).icon)
                        app4.setImageDrawable(appslist.get(2).icon)
                        (app1.layoutParams as FrameLayout.LayoutParams).gravity =
                            android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.TOP

                        app1.visibility = android.view.View.VISIBLE
                        app2.visibility = android.view.View.GONE
                        app3.visibility = android.view.View.VISIBLE
                        app4.visibility = android.view.View.VISIBLE
                    }
                    else -> {
                        app1.setImageDrawable(appslist.get(0).icon)
                        app2.setImageDrawable(appslist.get(1).icon)
                        app3.setImageDrawable(appslist.get(2).icon)
                        app4.setImageDrawable(appslist.get(3).icon)

                        (app1.layoutParams as FrameLayout.LayoutParams).gravity =
                            android.view.Gravity.START or android.view.Gravity.TOP
                        (app2.layoutParams as FrameLayout.LayoutParams).gravity =
                            android.view.Gravity.END or android.view.Gravity.TOP

                        app1.visibility = android.view.View.VISIBLE
                        app2.visibility = android.view.View.VISIBLE
                        app3.visibility = android.view.View.VISIBLE
                        app4.visibility = android.view.View.VISIBLE
                    }
                }
            }
        }
    }

    fun setApps(installedApps: List<LocalAppInfo>, numHotseat : Int) {
        // Drops every entry whose package name equals this app's own package.
        val homeExcludedApps =
            installedApps.filter { it.componentName.packageName != "com.welrovan.smart.android" }
         // mutableMapOf keeps insertion order, so groups follow the order in which each folder
         // first appears, and the null key collects apps with no folder.
         val appInfoMap: MutableMap<String?, MutableList<LocalAppInfo>> = mutableMapOf()

        homeExcludedApps.forEach { app ->
            appInfoMap[app.folder]?.add(element = app) ?: appInfoMap.putIfAbsent(
                app.folder,
                mutableListOf(app)
            )

        }

        // Named folders with more than one app become a FolderItem, the rest stay single apps
        val list = appInfoMap.flatMap { (folderName, apps) ->
            if (folderName != null && apps.size > 1) {
                // Example: {"Games":[a,b], null:[c], "Tools":[d]} becomes [FolderItem("Games"), c,
                // d], because the single app in "Tools" is flattened.
                listOf<Any>(
                    FolderItem(
                        name = folderName,
                        apps = apps
                    )
                )
            } else {
                apps
            }
        }


        // Folders first, then single apps
        val sorted = if(list.size > 1){
            // Booleans sort false before true, so folders come first, and the stable sort keeps
            // the earlier order within each kind.
            list.sortedBy { it is LocalAppInfo }
        } else list


         items.clear()
        // With numHotseat = 2 the example keeps [FolderItem("Games"), c]. Zero yields an empty
        // list, and a negative count makes take throw.
        items.addAll(sorted.take(numHotseat))
        // The whole list is rebound because the new contents are not diffed against the old ones.
        notifyDataSetChanged()
    }

    /**
     * These codes must match the cases in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position] is FolderItem) {
            0
        } else {
            1
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.ob_folder_item, parent, false)
                FolderViewHolder(view)
            }
            else -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.ob_fapp_item, parent, false)
                AppViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FolderViewHolder) {
            // These casts rely on getItemViewType having chosen the holder from the same item's
            // class.
            val item = items[position] as FolderItem
            holder.bind(item)
        } else if (holder is AppViewHolder) {
            val info = items[position] as LocalAppInfo
            holder.bind(info)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
