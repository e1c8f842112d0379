/*
 * Where a theme comes from; DyConverters stores it in Room by constant name.
 */
package com.welrovan.smart.android.dytheme.db

enum class ThemeType {
    DyTheme,
    PlayStore
}
