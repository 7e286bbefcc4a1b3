package co.bradetra.client.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The colours of the Settings tab, given by MainActivity to every control below. */
internal val LocalSafeUiColors = staticCompositionLocalOf { SafeUiColors() }

@Composable
internal fun PremiumCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalSafeUiColors.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = colors.surface,
        contentColor = Color.White,
        border = BorderStroke(1.5.dp, colors.frame)
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

@Composable
internal fun PremiumButton(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false
) {
    val colors = LocalSafeUiColors.current
    // Primary: filled with the frame colour and dark text. Other: dark with a frame border.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        border = if (primary) null else BorderStroke(1.dp, colors.frame),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) colors.frame else colors.surfaceHigh,
            contentColor = if (primary) Color.Black else Color.White,
            disabledContainerColor = colors.surfaceHigh.copy(alpha = 0.5f),
            disabledContentColor = colors.muted
        )
    ) {
        Icon(icon, contentDescription = null, tint = if (!enabled) colors.muted else if (primary) Color.Black else colors.icon)
        Spacer(Modifier.width(8.dp))
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun PremiumTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    singleLine: Boolean = true,
    error: String? = null,
    hidden: Boolean = false
) {
    val colors = LocalSafeUiColors.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = singleLine,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = colors.frame,
            unfocusedBorderColor = colors.muted,
            focusedLabelColor = colors.frame,
            unfocusedLabelColor = colors.muted,
            cursorColor = colors.frame,
            errorBorderColor = colors.red,
            errorLabelColor = colors.red,
            errorSupportingTextColor = colors.red
        )
    )
}

@Composable
internal fun MessageLine(message: String?) {
    if (message.isNullOrBlank()) return
    CompositionLocalProvider(LocalContentColor provides LocalSafeUiColors.current.frame) {
        Text(message, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), fontWeight = FontWeight.Bold)
    }
}

/**
 * Loads an image off the main thread from an http(s) URL or a content/file URI; null while
 * loading or when it can't be read.
 */
@Composable
internal fun rememberImage(source: String?): ImageBitmap? {
    val context = LocalContext.current
    var image by remember(source) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(source) {
        if (source.isNullOrBlank()) return@LaunchedEffect
        image = withContext(Dispatchers.IO) {
            runCatching {
                val stream = if (source.startsWith("http")) URL(source).openStream() else context.contentResolver.openInputStream(Uri.parse(source))
                stream?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            }.getOrNull()
        }
    }
    return image
}
