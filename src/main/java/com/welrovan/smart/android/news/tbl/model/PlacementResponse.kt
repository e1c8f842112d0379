/*
 * Holds one placement, carrying its list of items and its event data.
 */
package com.welrovan.smart.android.news.tbl.model

data class PlacementResponse(
    val name: String,
    val id: String,
    val ui: String,
    val list: List<NewsTblItem>,
    val events: EventsResponse,
)
