/*
 * Records one user interaction as an id, a type and a timestamp.
 */
package com.welrovan.smart.android.dytheme.utils

/**
 * Equality and hashing cover all three constructor properties.
 */
data class UserInteraction(
    val localId: Int, val interactionType: InteractionType, val timestamp: Long
)
