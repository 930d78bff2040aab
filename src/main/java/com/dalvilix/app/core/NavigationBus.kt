package com.dalvilix.app.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Ruta pendiente que llega de una notificación; AppRoot la recoge y la consume. */
object NavigationBus {
    private val pending = MutableStateFlow<String?>(null)
    val route: StateFlow<String?> = pending.asStateFlow()

    fun emit(route: String) {
        pending.value = route
    }

    fun consume() {
        pending.value = null
    }
}
