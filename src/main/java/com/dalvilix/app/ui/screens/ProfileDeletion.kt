/*
 * Deletes a profile, then flags success and navigates back; any exception becomes an error message
 * instead.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.data.ApiException

internal suspend fun deleteProfile(uuid: String, onBack: () -> Unit, deleted: MutableState<Boolean>, error: MutableState<String?>) {
    try {
        ServiceLocator.profiles.delete(uuid)
        // Reached only if delete returns normally, so onBack never runs on failure.
        deleted.value = true
        onBack()
    } catch (e: ApiException) {
        error.value = e.message
    } catch (_: Exception) {
        error.value = "No se pudo desactivar la pulsera."
    }
}
