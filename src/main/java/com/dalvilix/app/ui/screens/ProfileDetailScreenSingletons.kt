/*
 * Holds the profile detail screen's edit icon and the texts and button labels of its
 * bracelet-deactivation dialog as single shared composable lambda instances. Each value is a
 * composableLambdaInstance cast to a plain function type. Content with no receiver takes
 * (Composer, Int), and button labels take a RowScope first so they fit a row-scoped content slot.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import com.dalvilix.app.ui.theme.Danger
import com.dalvilix.app.ui.theme.TextMuted
import com.dalvilix.app.ui.theme.TextPrimary

/**
 * The casts below turn each ComposableLambda into a bare function type that the compiler cannot
 * check, so the unchecked-cast warning is suppressed for the whole object.
 */
@Suppress("UNCHECKED_CAST")
internal object ProfileDetailScreenSingletons {

	// Bloques @Composable estables hoisteados a singletons
	// para evitar que Compose los recree en cada recomposición.
	internal val editIcon = composableLambdaInstance(
		701695082,
		false,
		@Composable {
			Icon(
				imageVector = Icons.Rounded.Edit,
				contentDescription = "Editar",
				tint = TextPrimary
			)
		}
	) as (Composer, Int) -> Unit

	/**
	 * Passing false makes the instance untracked, because its body captures no state and never
	 * needs to report a change.
	 */
	internal val deactivateDialogTitle = composableLambdaInstance(
		-1845347032,
		false,
		@Composable {
			Text(text = "¿Desactivar la pulsera?")
		}
	) as (Composer, Int) -> Unit

	internal val deactivateDialogText = composableLambdaInstance(
		-1676203257,
		false,
		@Composable {
			Text(
				text = "El QR dejará de mostrar la ficha médica hasta que se active de nuevo. " +
					"El perfil se conserva como inactivo."
			)
		}
	) as (Composer, Int) -> Unit

	/**
	 * The RowScope argument is ignored and is there only to match the receiver type of a
	 * row-scoped slot.
	 */
	internal val deactivateButtonLabel = composableLambdaInstance(
		-489310065,
		false,
		@Composable { _: RowScope ->
			Text(
				text = "Desactivar",
				color = Danger,
				fontWeight = FontWeight.Bold
			)
		}
	) as (RowScope, Composer, Int) -> Unit

	internal val cancelButtonLabel = composableLambdaInstance(
		-151022515,
		false,
		@Composable { _: RowScope ->
			Text(
				text = "Cancelar",
				color = TextMuted
			)
		}
	) as (RowScope, Composer, Int) -> Unit
}
