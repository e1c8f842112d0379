package com.welrovan.smart.android.dytheme.utils

import java.io.File

/**
 * A font file shipped in a downloaded theme, named by its file name.
 */
data class FontResource(val name: String, val file: File)
