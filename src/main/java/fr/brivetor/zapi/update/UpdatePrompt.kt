/*
 * Shows a dialog while store.available holds an update, and renders nothing when it is null.
 * Install runs store.install in a coroutine tied to this composition. While that runs, both
 * buttons are disabled and an outside tap does not dismiss the dialog. On failure a toast appears
 * and the buttons come back. On success install clears available, which removes the dialog.
 */
package fr.brivetor.zapi.update

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

/** Propose la mise à jour retenue par [store] : l'installer ou la remettre à plus tard. */
@Composable
fun UpdatePrompt(store: UpdateStore, activity: ComponentActivity) {
    val info = store.available.collectAsState().value ?: return
    // Remembered across recompositions so the disabled state survives while the download runs.
    var downloading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!downloading) store.dismiss() },
        title = { Text("Mise à jour disponible") },
        text = { Text(if (downloading) "Téléchargement…" else "La version ${info.versionName} est disponible.") },
        confirmButton = {
            TextButton(enabled = !downloading, onClick = {
                downloading = true
                scope.launch {
                    runCatching { store.install(activity, info) }.onFailure {
                        Toast.makeText(activity, "Échec du téléchargement", Toast.LENGTH_SHORT).show()
                    }
                    // Reset even after a failure so the user can retry or postpone.
                    downloading = false
                }
            }) { Text("Installer") }
        },
        dismissButton = {
            TextButton(enabled = !downloading, onClick = store::dismiss) { Text("Plus tard") }
        },
    )
}
