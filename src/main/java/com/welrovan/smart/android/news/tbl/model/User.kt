/*
 * User record in which languages is the only field that can be reassigned after construction.
 */
package com.welrovan.smart.android.news.tbl.model

data class User(
    val session: String,
    val realip: String,
    val agent: String,
    val device: String,
    var languages: List<String>,
    val sua: Sua
)
