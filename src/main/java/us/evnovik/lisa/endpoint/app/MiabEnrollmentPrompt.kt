/*
 * Draws a bordered card with one line of text and two chips, and leaves both choices to the caller
 * through its two callbacks.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import us.evnovik.lisa.endpoint.app.ui.surfaceBorder
import us.evnovik.lisa.endpoint.app.ui.surfaceCard
import us.evnovik.lisa.endpoint.app.ui.textPrimary

/** Card that asks an owner who is not enrolled to enroll with BiosigVoice. */
@Composable
fun MiabEnrollmentPrompt(onPrimaryClick: () -> Unit, onSecondaryClick: () -> Unit) {
    // The padding before the border gives the card an outer margin; the padding after the
    // background is the space inside the card.
    Column(
        modifier = Modifier.padding(16.dp).border(1.dp, surfaceBorder).background(surfaceCard).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Enroll with BiosigVoice to sign in by brain signal.", color = textPrimary, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // ENROLL is the highlighted chip, while LATER is drawn inactive.
            IdeChip("ENROLL", active = true, onClick = onPrimaryClick)
            IdeChip("LATER", active = false, onClick = onSecondaryClick)
        }
    }
}
