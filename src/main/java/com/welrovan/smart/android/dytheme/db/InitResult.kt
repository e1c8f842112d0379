/*
 * Outcomes of an initialization attempt, with missing network and missing token reported as their
 * own failures.
 */
package com.welrovan.smart.android.dytheme.db

enum class InitResult {
    SUCCESS,
    FAILED,
    ATTEMPT_FAILED,
    FAILED_NO_NETWORK,
    FAILED_NO_TOKEN,
}
