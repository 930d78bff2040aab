/*
 * Keeps the fixed pieces of a dialog's buttons as stored composable lambdas: a close icon, a close
 * text label, and the content of a button that opens a maps link. Each lambda is built once, when
 * the object is first used, so buttons get the same instances on every recomposition. The two
 * RowScope receivers match the content slot of Material 3 buttons, which lay out their children in
 * a row. The close pieces use the secondary text color and the maps pieces use turquoise.
 */
package com.dalvilix.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.theme.Turquoise

/**
 * None of the lambdas capture state; they read only theme colors and fixed strings. In the maps
 * content the icon has a null content description, so screen readers skip it and read only the
 * text label. The icon is 16 dp with a 6 dp gap before that label.
 */
object ScanMapDialogSingletons {
  //-----------------------------------------------------------------------------------------------------//
  //                                                                                                     //
  //                                           Close icon                                                //
  //                                                                                                     //
  //-----------------------------------------------------------------------------------------------------//
  /**
   * "Cerrar" is the spoken content description. It is the same word as the visible label in
   * closeButtonLabel, so spoken and shown text agree.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, "Cerrar", tint = TextSecondary)
  }
  //-----------------------------------------------------------------------------------------------------//
  //                                                                                                     //
  //                                       Close button label                                            //
  //                                                                                                     //
  //-----------------------------------------------------------------------------------------------------//
  internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cerrar", color = TextSecondary)
  }
  //-----------------------------------------------------------------------------------------------------//
  //                                                                                                     //
  //                                  Google Maps button content                                         //
  //                                                                                                     //
  //-----------------------------------------------------------------------------------------------------//
  internal val mapsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.OpenInNew, null, Modifier.size(16.dp), Turquoise)
    Spacer(Modifier.width(6.dp))
    Text("Google Maps", color = Turquoise, fontWeight = FontWeight.SemiBold)
  }
}
