/*
 * Holds route patterns with {placeholders} for the navigation graph, plus builders that produce
 * concrete routes matching those patterns.
 */
package com.dalvilix.app.ui.navigation

import android.net.Uri

object Routes {
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val HOME = "home"
    const val ACCOUNT = "account"
    const val NOTIFICATIONS = "notifications"
    const val PROFILE = "profile/{uuid}"
    const val PROFILE_EDIT = "profile/{uuid}/edit"
    /** Ruta de activación con parámetro ?code= */
    const val ACTIVATE = "activate?code={code}"
    /** Ruta base sin parámetro */
    const val ACTIVATE_BASE = "activate"

    fun profile(uuid: String) = "profile/$uuid"
    fun profileEdit(uuid: String) = "profile/$uuid/edit"
    /**
     * A blank code, including the default, yields "activate"; otherwise the code is URI-encoded so
     * characters such as & stay inside the query value.
     */
    fun activate(code: String = "") = if (code.isBlank()) ACTIVATE_BASE
                                      else "$ACTIVATE_BASE?code=${Uri.encode(code)}"
}
