package fr.brivetor.zapi.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Overlay de progression affichant l'etat et les essais de connexion au flux.
 */
@Composable
private fun AttemptOverlay(
    status: String,
    phase: PlayPhase,
    attempt: Int,
    maxAttempts: Int,
    retryScheduled: Boolean,
    secondsLeft: Int,
    modifier: Modifier = Modifier,
) {
    // Width is capped at 320 dp so the overlay stays compact on wide screens. The 0xCC alpha keeps
    // the video faintly visible behind it.
    Column(
        modifier = modifier
            .widthIn(max = 320.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xCC111111))
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Color(0xFF8FD3FF))
        Spacer(Modifier.height(12.dp))

        // A blank status skips both the text and its spacer, which avoids an empty gap under the
        // spinner.
        if (status.isNotBlank()) {
            Text(
                status,
                color = Color(0xFFF3F3F3),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.height(8.dp))
        }

        // The counter appears only when more than one attempt is allowed. With a single attempt,
        // the phase text below is shown instead.
        if (maxAttempts > 1) {
            Text(
                "Essai $attempt / $maxAttempts",
                color = Color(0xFFB8B8B8),
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(4.dp))
            // When no retry is scheduled, the current attempt is the last one, so secondsLeft is
            // not shown.
            Text(
                if (retryScheduled) "Prochain flux dans $secondsLeft s"
                else "Dernier essai",
                color = Color(0xFF8FD3FF),
                fontSize = 14.sp,
            )
        } else {
            // Only RESOLVING reads as connecting. Every other phase falls back to the start-up
            // label.
            Text(
                if (phase == PlayPhase.RESOLVING) "Connexion au flux..."
                else "Demarrage...",
                color = Color(0xFFB8B8B8),
                fontSize = 14.sp,
            )
        }
    }
}
