/*
 * Wraps the profile endpoints of LiveQrApi: each method runs its request through apiCall with the
 * shared Gson, and list, get, create and update unwrap a field of the response.
 */
package com.dalvilix.app.data.repository

import com.google.gson.Gson
import com.dalvilix.app.data.BraceletPreview
import com.dalvilix.app.data.BraceletPreviewRequest
import com.dalvilix.app.data.CreateProfileRequest
import com.dalvilix.app.data.LiveQrApi
import com.dalvilix.app.data.ProfileDto
import com.dalvilix.app.data.apiCall

class ProfileRepository(
    private val api: LiveQrApi,
    private val gson: Gson,
) {
    suspend fun list(): List<ProfileDto> =
        apiCall(gson) { api.profiles() }.profiles

    suspend fun get(uuid: String): ProfileDto =
        apiCall(gson) { api.profile(uuid) }.profile

    /**
     * The code is trimmed before sending, so surrounding whitespace never reaches the request; the
     * preview comes back unwrapped.
     */
    suspend fun previewBracelet(code: String): BraceletPreview =
        apiCall(gson) { api.previewBracelet(BraceletPreviewRequest(code.trim())) }

    suspend fun create(request: CreateProfileRequest): ProfileDto =
        apiCall(gson) { api.createProfile(request) }.profile

    suspend fun update(uuid: String, request: CreateProfileRequest): ProfileDto =
        apiCall(gson) { api.updateProfile(uuid, request) }.profile

    /**
     * The value apiCall returns is dropped, so callers receive nothing back.
     */
    suspend fun delete(uuid: String) {
        apiCall(gson) { api.deleteProfile(uuid) }
    }
}
