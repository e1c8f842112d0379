/*
 * Binds the generic search view model to wallpaper entities, backed by the shared wallpaper
 * repository instance.
 */
package com.welrovan.smart.android.dytheme.vm

import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository

class SearchWallVM : SearchViewModel<DyWallpaperEntity>(DyWallpaperRepository.getInstance())
