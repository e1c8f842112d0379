/*
 * Pairs a folder name with the apps grouped under it.
 */
package com.welrovan.smart.android.ob

data class FolderItem(
    val name: String,
    val apps: List<LocalAppInfo>
)
