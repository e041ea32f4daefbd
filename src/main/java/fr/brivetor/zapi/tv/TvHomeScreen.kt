/*
 * Draws a TV home screen with Compose: a header with the app name and version, a search field, and
 * then one of three bodies, which are a spinner, an error with a retry button, or a vertical list
 * of categories, each holding a horizontal strip of channel tiles. The caller owns all state.
 * Query, rows, favourites, loading and error come in as parameters, and every user action goes
 * back out through a callback. TvHomeScreen picks the body and hands each category's tiles to
 * ChannelRow, which marks favourites by looking up ids in favoriteIds.
 */
package fr.brivetor.zapi.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import androidx.tv.material3.darkColorScheme
import fr.brivetor.zapi.data.CategoryRow
import fr.brivetor.zapi.data.ChannelGroup

/**
 * Colours shared by both composables. Bg fills the whole padded screen, and Accent is used only by
 * the loading spinner.
 */
private val Bg = Color(0xFF111111)
private val Accent = Color(0xFF8FD3FF)
private val TextColor = Color(0xFFF3F3F3)
private val Muted = Color(0xFFB8B8B8)

@Composable
fun TvHomeScreen(
    versionName: String,
    onCheckUpdate: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    rows: List<CategoryRow>,
    favoriteIds: Set<String>,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onOpen: (ChannelGroup) -> Unit,
    onToggleFavorite: (ChannelGroup) -> Unit
) {
    MaterialTheme(colorScheme = darkColorScheme()) {
        Column(Modifier.fillMaxSize().background(Bg).padding(48.dp)) {
            // Remembered across recompositions and set only by onFocusChanged below. It drives the
            // underline on both header texts, so the name and version highlight together as one
            // focus target.
            var focused by remember { mutableStateOf(false) }
            // focusable() is applied after onFocusChanged so the callback observes this row's
            // focus, whether the row or the clickable inside it holds it.
            Row(
                Modifier
                    .padding(bottom = 16.dp)
                    .onFocusChanged { focused = it.hasFocus }
                    .focusable()
                    // A long press on the title checks for an update; a plain click does nothing
                    .combinedClickable(onLongClick = onCheckUpdate, onClick = {}),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Zapi",
                    color = TextColor,
                    fontSize = 24.sp,
                    textDecoration = if (focused) TextDecoration.Underline else TextDecoration.None
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    versionName,
                    color = Muted,
                    fontSize = 13.sp,
                    textDecoration = if (focused) TextDecoration.Underline else TextDecoration.None
                )
            }
            // The field is controlled. It shows only query, so typed text appears only once the
            // caller passes the new value back in after onQueryChange.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Rechercher") },
                singleLine = true
            )
            // Branches are tested in order, so loading hides everything else, even existing rows
            // or an error.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Accent)
                }
                // The error screen needs an empty rows list. For example, with error set and three
                // rows, the else branch runs, the rows are listed and the error text is not shown.
                error != null && rows.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(error)
                        Button(onClick = onRetry) { Text("Reessayer") }
                    }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Row titles are the item keys, and LazyColumn requires keys to be unique, so
                    // two categories with the same title would fail at layout.
                    items(rows, key = { it.title }) { row ->
                        Column(Modifier.padding(bottom = 24.dp)) {
                            Text(
                                row.title,
                                color = TextColor,
                                fontSize = 18.sp,
                                modifier = Modifier.padding(bottom = 8.dp)
                            )
                            ChannelRow(row.groups, favoriteIds, onOpen, onToggleFavorite)
                        }
                    }
                    // Appended after every row, so the hint always comes last and is the only item
                    // when rows is empty. Its key shares the namespace with the titles, so no
                    // category may be titled "hint".
                    item(key = "hint") {
                        Text(
                            "Appui long sur le titre pour chercher une mise a jour",
                            color = Muted,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(vertical = 8.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one category's channels as a fixed-height horizontal strip of tiles. A tap passes the
 * channel to onOpen, a long press passes it to onToggleFavorite, and a tile is marked as a
 * favourite when its id is in favoriteIds.
 */
@Composable
private fun ChannelRow(
    channels: List<ChannelGroup>,
    favoriteIds: Set<String>,
    onOpen: (ChannelGroup) -> Unit,
    onToggleFavorite: (ChannelGroup) -> Unit
) {
    // Tiles fill this 140 dp height. The end padding leaves 24 dp after the last tile once the
    // strip is scrolled to its end.
    LazyRow(
        Modifier.height(140.dp),
        contentPadding = PaddingValues(end = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Channel ids are the keys and must be unique within one strip. Favourite status is
        // re-read from the set on each recomposition, so toggling shows only after the caller
        // passes an updated favoriteIds.
        items(channels, key = { it.id }) { channel ->
            val favorite = channel.id in favoriteIds
            Box(
                Modifier
                    .width(220.dp)
                    .fillMaxHeight()
                    .background(Color.DarkGray)
                    // Click opens the channel, long press toggles it as a favorite
                    .combinedClickable(
                        onLongClick = { onToggleFavorite(channel) },
                        onClick = { onOpen(channel) }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A favourite gets a star prefix, so a favourite named "Arte" displays as "★
                // Arte", while a non-favourite shows its bare name.
                Text(
                    if (favorite) "\u2605 ${channel.name}" else channel.name,
                    color = TextColor
                )
            }
        }
    }
}
