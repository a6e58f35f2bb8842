package us.evnovik.lisa.endpoint.app.ui

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dark theme of the endpoint: gold accents on near-black surfaces, light text.
val gold = Color(0xFFC9A84C)
val goldSubtle = Color(0x33C9A84C)
val nearBlack = Color(0xFF0B0B0D)
val surfaceDark = Color(0xFF141417)
val surfaceCard = Color(0xFF1E1E23)
val surfaceBorder = Color(0xFF34343C)
val textPrimary = Color(0xFFEDEDED)
val textSecondary = Color(0xFFA3A3AD)

/** Text field colours of the other screens: the RNK IDE's, with the text in [textPrimary]. */
@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = gold,
    unfocusedBorderColor = surfaceBorder,
    cursorColor = gold,
    focusedContainerColor = surfaceCard,
    unfocusedContainerColor = surfaceCard,
    focusedTextColor = textPrimary,
    unfocusedTextColor = textPrimary,
)
