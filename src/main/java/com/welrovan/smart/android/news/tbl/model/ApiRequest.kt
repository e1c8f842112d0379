package com.welrovan.smart.android.news.tbl.model

/**
 * Body of one recommendations request: who asks, for which placements, from which page, and the
 * consent that goes with it.
 */
data class ApiRequest(
    val user: User,
    val placements: List<Placement>,
    val source: Source,
    val app: MobileData,
    val consent: Map<String, Any>,
)
