/*
 * Pairs one profile with a flag saying whether it is activated.
 */
package com.dalvilix.app.data

data class ProfileWrapper(
    val profile: ProfileDto = ProfileDto(),
    val activated: Boolean = false,
)
