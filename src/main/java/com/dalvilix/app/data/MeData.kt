/*
 * Payload of api/v1/me, holding the user and a profile list, both of which default to empty.
 */
package com.dalvilix.app.data

data class MeData(
    val user: UserDto = UserDto(),
    val profiles: List<ProfileDto> = emptyList(),
)
