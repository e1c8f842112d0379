/*
 * Binds DyViewModelX to the theme repository instance and prints item lists as a prefix followed
 * by comma-separated ids.
 */
package com.welrovan.smart.android.dytheme.vm

import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository

class DyThemeVM : DyViewModelX<DyThemeEntity>(DyThemeRepository.getInstance()) {

    override fun printItems(prefix: String, items: List<DyThemeEntity>) {
        println("$prefix Items-> ${items.map { it.id }.toList().joinToString()}")
    }
}
