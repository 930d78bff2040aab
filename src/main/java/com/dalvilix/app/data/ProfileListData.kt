/*
 * Holds a list of profiles together with a total count.
 */
package com.dalvilix.app.data

data class ProfileListData(
    val profiles: List<ProfileDto> = emptyList(),
    val total: Int = 0,
)
