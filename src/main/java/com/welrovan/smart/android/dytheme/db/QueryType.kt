/*
 * The attribute a query filters by, with NONE meaning no filter.
 */
package com.welrovan.smart.android.dytheme.db

enum class QueryType {
    NONE,
    TAG,
    COLOR,
    CATEGORY,
    AUTHOR
}
