/*
 * Wraps one item with a visibility string and a marked flag that can be changed.
 */
package com.welrovan.smart.android.news.tbl.model

data class NewsTbl(
    val data: NewsTblItem,
    val visible: String,
    var marked: Boolean
){
    /**
     * This is true only when the origin equals SPONSORED, ignoring case, and the provider flag is
     * not true; a null flag counts as not true.
     */
    fun isSponsored() = (data.isDcOnlyProvider != true && data.origin.uppercase() == "SPONSORED")
}
