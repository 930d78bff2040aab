/*
 * Key lambda that ignores its argument and always returns null.
 */
package com.dalvilix.app.ui.screens

internal object NotificationsItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
