/*
 * Shared Compose pieces that give every screen the same dark navy look. Each one takes its colors
 * from the theme constants, so a change there restyles all callers. Slot lambdas that would
 * otherwise be rebuilt on every recomposition come from ComponentsSingletons. PrimaryButton is
 * reused inside EmptyState.
 */
package com.dalvilix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvilix.app.ui.theme.Danger
import com.dalvilix.app.ui.theme.GlassHighlight
import com.dalvilix.app.ui.theme.GlassStroke
import com.dalvilix.app.ui.theme.Navy
import com.dalvilix.app.ui.theme.NavyDeep
import com.dalvilix.app.ui.theme.NavyElevated
import com.dalvilix.app.ui.theme.TextMuted
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.theme.Turquoise

/**
 * GlassCard uses this one shape for both clip and border, so the fill and the stroke follow the
 * same 20dp corners.
 */
private val CardShape = RoundedCornerShape(20.dp)

/** Fondo navy a pantalla completa. */
@Composable
fun GlassBackground(content: @Composable BoxScope.() -> Unit) {
    // The gradient runs from Navy at the top to NavyDeep at the bottom. Children go into a Box, so
    // they stack unless they arrange themselves.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Navy, NavyDeep))),
        content = content,
    )
}

/** Tarjeta de "vidrio": relleno translúcido con borde tenue. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. clip comes before background so the fill stays inside the
    // rounded shape, and border then draws over that fill. padding comes last, so the 16dp inset
    // is inside the border, while the caller's modifier applies outside all of it.
    Column(
        modifier
            .clip(CardShape)
            .background(GlassHighlight)
            .border(1.dp, GlassStroke, CardShape)
            .padding(16.dp),
        content = content,
    )
}

@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    leadingIcon: ImageVector? = null,
) {
    // fillMaxWidth is appended after the caller's modifier, so the field fills whatever width that
    // modifier leaves it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = singleLine,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it, color = TextMuted) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null, tint = TextSecondary) } },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            disabledTextColor = TextSecondary,
            focusedBorderColor = Turquoise,
            unfocusedBorderColor = GlassStroke,
            focusedLabelColor = Turquoise,
            unfocusedLabelColor = TextSecondary,
            cursorColor = Turquoise,
        ),
    )
}

/** Botón principal turquesa; mientras [loading] muestra un indicador de progreso. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    // Fixed 52dp height at full width. When disabled, the fill becomes NavyElevated and the text
    // TextMuted.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Turquoise,
            contentColor = NavyDeep,
            disabledContainerColor = NavyElevated,
            disabledContentColor = TextMuted,
        ),
    ) {
        // loading only changes what is drawn, and onClick still fires unless enabled is false. The
        // spinner takes the icon's place, so icon is ignored while loading.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = NavyDeep, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        } else if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Outlined counterpart of PrimaryButton: 48dp high, with a GlassStroke border and turquoise
    // text.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(16.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, GlassStroke),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Turquoise, disabledContentColor = TextMuted),
    ) {
        Text(text, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun ErrorBanner(message: String) {
    // Danger at 12% alpha fills the banner and at 40% outlines it, both drawn on the same 12dp
    // rounded shape.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Danger.copy(alpha = 0.12f))
            .border(1.dp, Danger.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.ErrorOutline, contentDescription = null, tint = Danger, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(message, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Marca de la app: una figura turquesa sólida en lugar del logotipo. */
@Composable
fun LogoMark(size: Dp) {
    // The corner radius is a quarter of size, so the shape scales with the mark. For example, size
    // 48dp gives 12dp corners.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(size / 4))
            .background(Turquoise),
    )
}

/** Fila "etiqueta — valor"; un valor vacío se muestra como "—". */
@Composable
fun InfoRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = TextMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the value the space left after the label and spacer, so a long value
        // wraps there, aligned right, and does not push the label out. A value of only spaces also
        // shows as a dash.
        Text(
            value.ifBlank { "—" },
            color = TextPrimary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Cabecera de pantalla con botón de volver opcional y acciones a la derecha. */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    action: @Composable RowScope.() -> Unit = ComponentsSingletons.emptyRowContent,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack, a 12dp spacer keeps the title inset from the edge.
        if (onBack != null) {
            IconButton(onClick = onBack, content = ComponentsSingletons.backIcon)
        } else {
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the title column all the width the back button and action do not use,
        // so the actions stay at the right edge.
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            Text(title, color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
            // A null or blank subtitle draws no second line.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = TextSecondary, style = MaterialTheme.typography.labelMedium)
            }
        }
        // The default is the shared empty row content, which draws nothing.
        action()
    }
}

@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    message: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = Turquoise, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(14.dp))
        Text(title, color = TextPrimary, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(message, color = TextSecondary, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // The button is drawn only when both a label and a handler are given; if either one is
        // missing, the other is ignored.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(18.dp))
            PrimaryButton(actionLabel, onClick = onAction)
        }
    }
}

/** Etiqueta pequeña; [accent] la resalta en turquesa. */
@Composable
fun Tag(text: String, accent: Boolean = false) {
    // One color drives the text, the 12% fill and the 35% border, so accent recolors all three.
    val color = if (accent) Turquoise else TextSecondary
    Box(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}
