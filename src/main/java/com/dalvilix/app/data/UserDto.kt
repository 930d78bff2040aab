package com.dalvilix.app.data

/**
 * The account as the auth and me endpoints send it; missing keys keep these defaults.
 */
data class UserDto(
    val id: Int = 0,
    val email: String = "",
)
