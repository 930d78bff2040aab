/*
 * A key function that returns null for any item it receives.
 */
package com.dalvilix.app.ui.screens

object NullItemKey : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
