/*
 * Wallpaper list view model that reuses all DyViewModelX loading logic with the wallpaper
 * repository instance.
 */
package com.welrovan.smart.android.dytheme.vm

import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository

class DyWallpaperVM : DyViewModelX<DyWallpaperEntity>(DyWallpaperRepository.getInstance())
