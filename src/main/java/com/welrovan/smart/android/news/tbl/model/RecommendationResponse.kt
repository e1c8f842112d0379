/*
 * Joins the user data with the list of placements, each of which holds its own items.
 */
package com.welrovan.smart.android.news.tbl.model

data class RecommendationResponse(
    val user: UserResponse,
    val placements: List<PlacementResponse>
)
