/*
 * Adapts a per-item content-type lambda into an index-based one by looking up items[index].
 */
package com.dalvilix.app.ui.screens

import com.dalvilix.app.data.ScanItem

internal class NotificationsItemContentTypeFunction(
    private val contentType: (ScanItem) -> Any?,
    private val items: List<ScanItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
