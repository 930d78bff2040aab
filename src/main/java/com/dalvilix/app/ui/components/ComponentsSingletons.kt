/*
 * Holds shared composable lambdas as stored values, so callers pass the same instance on every
 * recomposition instead of building a new lambda each time. One draws a rounded back-arrow icon in
 * the primary text color; the other is an empty RowScope body for slots that need content but show
 * nothing.
 */
package com.dalvilix.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dalvilix.app.ui.theme.TextPrimary

/**
 * Because this is an object, each lambda is created once, on first access, and then reused for as
 * long as the process lives.
 */
object ComponentsSingletons {
  //-----------------------------------------------------------------------------------------------------//
  //                                                                                                     //
  //                                      Back navigation icon                                           //
  //                                                                                                     //
  //-----------------------------------------------------------------------------------------------------//
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, "Volver", tint = TextPrimary)
  }
  //-----------------------------------------------------------------------------------------------------//
  //                                                                                                     //
  //                                        Empty row content                                            //
  //                                                                                                     //
  //-----------------------------------------------------------------------------------------------------//
  internal val emptyRowContent: @Composable RowScope.() -> Unit = {
  }
}
