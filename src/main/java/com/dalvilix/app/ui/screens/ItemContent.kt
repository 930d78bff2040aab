/*
 * Draws one profile card for a list index. The click lambda is remembered per callback and
 * profile, so it stays the same across recompositions.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalvilix.app.data.ProfileDto

// Content of one profile row in the list
class ItemContent(
  private val items: List<ProfileDto>,
  private val onOpenProfile: (String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    val onClick = remember(onOpenProfile, item) { { onOpenProfile(item.uuid) } }
    ProfileCard(item, onClick)
  }
}
