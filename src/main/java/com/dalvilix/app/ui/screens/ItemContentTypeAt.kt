/*
 * Maps an index to the result of key applied to the profile stored there.
 */
package com.dalvilix.app.ui.screens

import com.dalvilix.app.data.ProfileDto

class ItemContentTypeAt(private val key: Function1<Any?, Any?>, private val items: List<ProfileDto>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = key.invoke(items[index])
}
