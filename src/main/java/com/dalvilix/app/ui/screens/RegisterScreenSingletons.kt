/*
 * Keeps the register screen's back-arrow icon and its read-terms label as shared composable lambda
 * instances, created once with the object instead of on each recomposition.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.Turquoise

@Suppress("UNCHECKED_CAST")
internal object RegisterScreenSingletons {

	// Bloques @Composable estables hoisteados a singletons
	// para evitar que Compose los recree en cada recomposición.
	internal val backIcon = composableLambdaInstance(
		554328129,
		false,
		@Composable {
			Icon(
				imageVector = Icons.Rounded.ArrowBack,
				contentDescription = "Volver",
				tint = TextPrimary
			)
		}
	) as (Composer, Int) -> Unit

	/**
	 * Typed with a leading RowScope so it fits a row-scoped content slot, such as a text button's,
	 * while the scope itself goes unused.
	 */
	internal val readTermsLabel = composableLambdaInstance(
		-628165712,
		false,
		@Composable { _: RowScope ->
			Text(
				text = "Leer términos",
				color = Turquoise,
				fontWeight = FontWeight.SemiBold
			)
		}
	) as (RowScope, Composer, Int) -> Unit
}
