/*
 * Value that holds only the session string from a response.
 */
package com.welrovan.smart.android.news.tbl.model

data class UserResponse(val session:String)
