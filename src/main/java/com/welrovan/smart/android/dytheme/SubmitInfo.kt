package com.welrovan.smart.android.dytheme

import com.welrovan.smart.android.dytheme.api.DyApiService

/**
 * Sends a report about the detail screen's item to the store's report endpoint: the item's share
 * id and type, the message (subject and the form's fields) and the user's device details. Each
 * field goes Base64-encoded, as the endpoint takes it. Without an initialized API nothing is sent.
 */
internal suspend fun submitInfo(activity: BaseDetailActivity<*>, msgBody: StringBuilder, otherInfo: String) {
    val service = DyApiService.apiService ?: return
    service.report(
        DyApiService.toBase64(activity.getShareId()),
        DyApiService.toBase64(activity.getItemType().name),
        DyApiService.toBase64(msgBody.toString()),
        DyApiService.toBase64(otherInfo + activity.fetchUserInfo())
    )
}
