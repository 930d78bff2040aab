/*
 * Turns a per-item key lambda into an index lambda; index must lie within items.
 */
package com.dalvilix.app.ui.screens

import com.dalvilix.app.data.ScanItem

internal class NotificationsItemKeyFunction(
    private val key: (ScanItem) -> Any?,
    private val items: List<ScanItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
