/*
 * Fetches notification entries from LiveQrApi through apiCall and returns only the response's
 * items list.
 */
package com.dalvilix.app.data.repository

import com.google.gson.Gson
import com.dalvilix.app.data.LiveQrApi
import com.dalvilix.app.data.ScanItem
import com.dalvilix.app.data.apiCall

class NotificationRepository(
    private val api: LiveQrApi,
    private val gson: Gson,
) {
    /**
     * The default limit of 50 goes to the notifications endpoint unchanged.
     */
    suspend fun list(limit: Int = 50): List<ScanItem> =
        apiCall(gson) { api.notifications(limit) }.items
}
