/*
 * Holds a page of scan items, a count and a has_more flag.
 */
package com.dalvilix.app.data

import com.google.gson.annotations.SerializedName

data class NotificationsData(
    val items: List<ScanItem> = emptyList(),
    val count: Int = 0,
    @SerializedName("has_more") val hasMore: Boolean = false,
)
