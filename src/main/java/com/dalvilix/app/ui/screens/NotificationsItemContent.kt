/*
 * Renders one lazy-list row: a scan card followed by a 10 dp gap. Tapping the card stores that
 * row's item in the shared mapScan state.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalvilix.app.data.ScanItem

@Composable
internal fun LazyItemScope.NotificationsItemContent(items: List<ScanItem>, mapScan: MutableState<ScanItem?>, index: Int) {
    val item = items[index]
    // Remembered per item, so recomposition reuses the same lambda until this row's item changes.
    val onClick = remember(item) { { mapScan.value = item } }
    ScanCard(item, onClick)
    Spacer(Modifier.height(10.dp))
}
