package fr.brivetor.zapi.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Retire le focus et ferme le clavier au tap hors popup. */
internal suspend fun AwaitPointerEventScope.dismissKeyboardOnTapOutside(
    exclude: () -> LayoutCoordinates?,
    host: MutableState<LayoutCoordinates?>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
) {
    // The loop ends only when the pointer input coroutine is cancelled.
    while (true) {
        // The Initial pass sees the press before children, and nothing is consumed, so children
        // still get it.
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        // Only presses dismiss; moves and releases are skipped.
        if (event.type != PointerEventType.Press) continue
        val hostCoordinates = host.value
        val excluded = exclude()
        // Le tap n'est ignoré que si l'hôte et la zone exclue sont attachés et que le tap tombe dans la zone exclue
        val inExclude =
            hostCoordinates != null && hostCoordinates.isAttached &&
                excluded != null && excluded.isAttached &&
                excluded.boundsInRoot().contains(hostCoordinates.localToRoot(event.changes.first().position))
        // A detached host or exclude zone also counts as outside.
        if (!inExclude) {
            focusManager.clearFocus()
            keyboard?.hide()
        }
    }
}
