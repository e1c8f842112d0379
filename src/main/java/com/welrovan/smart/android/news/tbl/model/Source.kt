/*
 * Immutable value holding a source's type, id and url strings.
 */
package com.welrovan.smart.android.news.tbl.model

data class Source(
    val type: String,
    val id: String,
    val url: String
)
