/*
 * Draws the phone channel browser: a header with logo, title and version, a search field, optional
 * category chips, and then a spinner, an error with a retry button, or a pull-to-refresh list of
 * channel groups whose rows can expand into their stream variants. ChannelListScreen keeps only
 * view state: the expanded group, the chosen chip and the search field's position. Every data
 * change goes back out through callbacks for the query, refresh, pick, favorite and update check.
 * GroupListRow, VariantListRow and ChannelChip are the row pieces it composes, and
 * VpnBlockingScreen is a separate full-screen prompt with a single action.
 */
package fr.brivetor.zapi.phone

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brivetor.zapi.R
import fr.brivetor.zapi.data.Channel
import fr.brivetor.zapi.data.ChannelGroup
import fr.brivetor.zapi.data.IptvOrgStore
import fr.brivetor.zapi.player.ChannelLogo
import fr.brivetor.zapi.player.FavoriteIcon
import fr.brivetor.zapi.player.dismissKeyboardOnTapOutside

/**
 * Shared palette: Bg, TextColor, Accent and CurrentBg are internal so other files in the module
 * can reuse them, while Muted stays private to this file.
 */
internal val Bg = Color(0xFF111111)
internal val TextColor = Color(0xFFF3F3F3)
private val Muted = Color(0xFFB8B8B8)
internal val Accent = Color(0xFF8FD3FF)
internal val CurrentBg = Color(0xFF2A2A2A)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelListScreen(
    title: String,
    versionName: String,
    onCheckUpdate: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    groups: List<ChannelGroup>,
    favoriteIds: Set<String>,
    loading: Boolean,
    refreshing: Boolean,           // spinner de pull-to-refresh
    vpnMessage: String?,           // non-null = erreur à afficher
    onRefresh: () -> Unit,         // pull-to-refresh / bouton de l'écran d'erreur
    onPick: (ChannelGroup) -> Unit, // tap sur la ligne d'un groupe
    onPickVariant: (Channel) -> Unit, // tap une variante (ligne dépliée)
    onToggleFavorite: (ChannelGroup) -> Unit, // étoile = (dé)marquer le groupe entier
) {
    // At most one group is expanded at a time, and null means none is; expanding another group
    // replaces the id, so only one variant list is ever open.
    var expandedGroupId by remember { mutableStateOf<String?>(null) }
    // Chips par catégorie : sélection locale à l'écran. "Tous" = pas de filtre.
    var selectedChip by remember { mutableStateOf("Tous") }
    // Recomputed only when the groups list changes; between those changes the same chip list is
    // reused on every recomposition.
    val chips = remember(groups) { IptvOrgStore.chips(groups) }
    // If a new chip list no longer contains the chosen chip (for example after a refresh drops
    // that category), the choice falls back to "Tous" so the list is not left filtered on a
    // category that has no chip to clear it.
    LaunchedEffect(chips, selectedChip) { if (selectedChip !in chips) selectedChip = "Tous" }
    // Filtering is exact string equality on category: with chip "Sport" chosen, only groups whose
    // category is exactly "Sport" stay; the query is not applied here, only forwarded through
    // onQueryChange.
    val shown = if (selectedChip == "Tous") groups else groups.filter { it.category == selectedChip }
    // Fermer le clavier en touchant hors de la zone de saisie.
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Set by onGloballyPositioned on the search field and read through a lambda by
    // dismissKeyboardOnTapOutside, so the modifier always gets the latest coordinates without
    // being rebuilt; it is null until the field has been laid out once.
    var searchBounds by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Safe-drawing insets are applied before the 16dp padding, so the padding is added inside the
    // system bars rather than under them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .dismissKeyboardOnTapOutside { searchBounds }
            .padding(16.dp)
    ) {
        // En-tête : logo + titre + version ; appui long sur la version = vérifier une MAJ.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ic_zapi_mark),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
            )
            Spacer(Modifier.width(10.dp))
            Text(title, fontSize = 24.sp, color = TextColor)
            Spacer(Modifier.width(8.dp))
            // combinedClickable requires an onClick, so an empty one is passed; only a long press
            // on the version calls onCheckUpdate.
            Text(
                versionName,
                color = Muted,
                fontSize = 13.sp,
                modifier = Modifier.combinedClickable(onClick = {}, onLongClick = onCheckUpdate),
            )
        }
        Spacer(Modifier.height(12.dp))
        // The field is fully hoisted: it shows query and reports each edit through onQueryChange,
        // so the caller must feed the new value back or typed text will not appear.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            label = { Text("Rechercher une chaîne") },
            modifier = Modifier.fillMaxWidth().onGloballyPositioned { searchBounds = it },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                focusManager.clearFocus()
                keyboard?.hide()
            }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextColor,
                unfocusedTextColor = TextColor,
                focusedBorderColor = Accent,
                cursorColor = Accent,
                unfocusedBorderColor = Muted,
            ),
        )
        // Chips de catégorie : scroll horizontal, masquées quand il y a au plus une chip.
        if (chips.size > 1) {
            Spacer(Modifier.height(10.dp))
            // Chips are keyed by their string, so chip names must be unique: a lazy list rejects
            // duplicate keys at runtime.
            LazyRow(
                contentPadding = PaddingValues(end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(chips, key = { it }) { chip ->
                    ChannelChip(chip, selectedChip) { selectedChip = it }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Branch order decides the screen: loading wins over everything, the error view needs a
        // message and an empty groups list, and a message with groups still present falls through
        // to the normal list.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Accent)
            }
            // The test uses groups, not shown, so a chip filter that empties the list never
            // triggers the error view.
            vpnMessage != null && groups.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(vpnMessage, color = Muted)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onRefresh) { Text("Réessayer") }
                }
            }
            else -> PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Reached when the chip filter or an empty, error-free load leaves nothing to
                // list.
                if (shown.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Aucune chaine", color = Muted)
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Groups and the variants of the expanded group are flattened into one
                        // lazy list; the "g-" and "v-" prefixes keep a group id and a channel id
                        // with the same text from colliding, but duplicate group ids would still
                        // clash.
                        shown.forEach { g ->
                            item(key = "g-${g.id}") {
                                GroupListRow(
                                    g,
                                    favorite = g.isFavorite(favoriteIds),
                                    expanded = expandedGroupId == g.id,
                                    onRowClick = { onPick(g) },
                                    onExpandClick = { expandedGroupId = if (expandedGroupId == g.id) null else g.id },
                                    onFavoriteClick = { onToggleFavorite(g) },
                                )
                            }
                            // Variant items are emitted right after their group item, so they
                            // appear directly beneath it.
                            if (g.id == expandedGroupId) {
                                items(g.variants, key = { "v-${it.channel.id}" }) { variant ->
                                    VariantListRow(variant.channel.name) { onPickVariant(variant.channel) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Une ligne de groupe : tap = onRowClick ; le bouton favori bascule le favori ; le « [N ▾] »
 *  déplie les variantes. */
@Composable
internal fun GroupListRow(
    group: ChannelGroup,
    favorite: Boolean,
    expanded: Boolean,
    onRowClick: () -> Unit,
    onExpandClick: () -> Unit,
    onFavoriteClick: () -> Unit,
) {
    // The whole row calls onRowClick, but the counter and the favorite button have their own click
    // handlers that take their taps, so tapping them does not also pick the group.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(onClick = onRowClick)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Logo de la chaîne.
        ChannelLogo(group.logoUrl, group.name, 40)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the name all leftover width, keeping the counter and star pinned to the
        // right; long names end in an ellipsis.
        Text(group.name, color = TextColor, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // The counter only appears with more than one variant: three collapsed variants show "[3
        // ▾]", and a single-variant group cannot be expanded.
        if (group.variants.size > 1) {
            val arrow = if (expanded) "▴" else "▾"
            Text(
                "[${group.variants.size} $arrow]",
                color = Accent,
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable(onClick = onExpandClick)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
            )
        }
        // favorite is computed by the caller from favoriteIds; this row only renders it and
        // reports the tap.
        IconButton(onClick = onFavoriteClick) { FavoriteIcon(favorite) }
    }
}

/** Ligne enfant (variante) pour la sélection de stream d'un groupe déplié. */
@Composable
internal fun VariantListRow(label: String, onClick: () -> Unit) {
    // The darker background and 54dp start indent set variant rows apart from the 56dp group rows
    // they sit under.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(CurrentBg)
            .clickable(onClick = onClick)
            .padding(start = 54.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the label is shown; the tap passes the whole channel up through the caller's
        // onPickVariant.
        Text(label, color = Muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Pastille de catégorie : fond accent et texte sombre quand elle est choisie. */
@Composable
private fun ChannelChip(chip: String, selectedChip: String, onSelect: (String) -> Unit) {
    // Selection is plain string equality with the screen's chosen chip; a selected chip swaps to
    // an accent background with dark text.
    val selected = chip == selectedChip
    Text(
        chip,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Accent else CurrentBg)
            .clickable { onSelect(chip) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Bg else TextColor,
        fontSize = 13.sp,
    )
}

/**
 * A full-screen prompt with no state and one button; leaving it is up to whatever calls onOpenVpn
 * or stops showing the screen.
 */
@Composable
fun VpnBlockingScreen(onOpenVpn: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(Bg).windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.Center,
    ) {
        // The 24dp padding sits inside the centered box, so the message keeps a margin on narrow
        // screens.
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Connecte VyprVPN sur l'Allemagne", fontSize = 20.sp, color = TextColor)
            Spacer(Modifier.height(16.dp))
            Button(onClick = onOpenVpn) { Text("Ouvrir VyprVPN") }
        }
    }
}
