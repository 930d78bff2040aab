package com.dalvilix.app.data

/**
 * Body of logout, profile delete and device unregister: only a confirmation message.
 */
data class SimpleData(val message: String = "")
