package com.welrovan.smart.android.news.model

/**
 * One reason a reader can pick when reporting an article, as the news backend lists them.
 */
data class ReasonModel(val id: Int, val name: String)
