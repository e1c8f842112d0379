/*
 * Binds the generic search view model to theme entities from the shared repository instance.
 */
package com.welrovan.smart.android.dytheme.vm

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository

class SearchThemeVM : SearchViewModel<DyThemeEntity>(repository = DyThemeRepository.getInstance())
