package com.welrovan.smart.android.news.tbl.model

/**
 * Event URLs of a placement; visible is called once its items have been shown.
 */
data class EventsResponse(val visible: String)
