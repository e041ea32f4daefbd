package fr.brivetor.zapi.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import fr.brivetor.zapi.data.Channel
import fr.brivetor.zapi.data.ChannelGroup
import fr.brivetor.zapi.data.ChannelVariant
import fr.brivetor.zapi.data.IptvOrgStore

internal val PanelBg = Color(0xCC111111)
internal val CurrentBg = Color(0xFF2A2A2A)
internal val TextColor = Color(0xFFF3F3F3)
internal val Muted = Color(0xFFB8B8B8)
internal val Accent = Color(0xFF8FD3FF)

/**
 * Panneau latéral du sélecteur de chaîne. Il groupe les chaînes logiques et,
 * pour celles qui ont plusieurs flux (trames), ne montre qu'une ligne, avec un
 * index "N" à déplier pour choisir une autre trame.
 *
 * - Automatique : à l'ouverture (ou au changement de chaîne), défilement
 *   jusqu'à la chaîne en cours de lecture.
 * - Favoris : sans boutons, un long-clic sur la ligne bascule le favori ;
 *   avec boutons, l'étoile le bascule.
 */
@Composable
fun ChannelSwitcherPanel(
    groups: List<ChannelGroup>,
    favoriteIds: Set<String>,
    currentId: String?,
    query: String,
    onQueryChange: (String) -> Unit,
    onPickGroup: (ChannelGroup) -> Unit,
    onPickVariant: (Channel) -> Unit,
    onToggleFavorite: (ChannelGroup) -> Unit,
    showButtons: Boolean,
    isTv: Boolean,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Groupe actuellement déplié (non sauvé).
    var expandedGroupId by remember { mutableStateOf<String?>(null) }

    // Filtre catégorie : mobile uniquement (la TV ne montre pas ces boutons).
    // Réinitialisé sur "Tous" si la liste de groupes rend la puce courante absente.
    var selectedChip by remember { mutableStateOf("Tous") }
    val chips = remember(groups) { IptvOrgStore.chips(groups) }
    // The chips are rebuilt from groups, and the selected one may disappear. Without this reset
    // the mobile filter would show an empty list with no selected chip visible.
    LaunchedEffect(chips, selectedChip) { if (selectedChip !in chips) selectedChip = "Tous" }
    // On TV the chip row is never drawn, so any leftover selectedChip is ignored and every group
    // is shown.
    val shown = if (isTv || selectedChip == "Tous") {
        groups
    } else {
        groups.filter { it.category == selectedChip }
    }
    // FocusRequester par id de groupe, créés à la demande.
    val focusRequesters = remember { mutableMapOf<String, FocusRequester>() }


    // Défile jusqu'à la chaîne en cours, en comptant les trames des groupes dépliés.
    // Déplier un groupe ne relance pas ce défilement, qui garde la ligne dépliée en vue.
    LaunchedEffect(currentId, shown) {
        // The index counts one row per group plus the variant rows of the expanded group, but only
        // for groups before the current one. For example, if A has 3 variants and is expanded and
        // B is playing, A takes rows 0 to 3, so B is at index 4.
        var flatIndex = 0
        for (g in shown) {
            // The search stops at the first group holding the stream. With a null currentId no
            // group matches and the list is not scrolled.
            if (currentId != null && g.containsStream(currentId)) {
                listState.scrollToItem(flatIndex)
                break
            }
            flatIndex++
            if (expandedGroupId == g.id) flatIndex += g.variants.size
        }
    }

    // TV : 36 % de la largeur. Mobile : 72 %, plafonnée à 400 dp.
    val rowModifier = if (isTv) {
        Modifier.fillMaxHeight().fillMaxWidth(0.36f)
    } else {
        // The 72 % width is taken first, then wrapContentWidth lets the panel be narrower inside
        // it, so on a wide screen the 400 dp cap holds.
        Modifier.fillMaxHeight().fillMaxWidth(0.72f).wrapContentWidth(Alignment.Start).widthIn(max = 400.dp)
    }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    var searchBounds by remember { mutableStateOf<LayoutCoordinates?>(null) }
    Column(
        modifier
            .then(rowModifier)
            .background(PanelBg)
            // Lâche champ + clavier en tapotant tout fond non cliquable de la
            // barre (recherche, chips, entête…). Les lignes consomment leur clic,
            // donc n'atteignent pas ce gestionnaire.
            .dismissKeyboardOnTapOutside(exclude = { searchBounds })
            .padding(12.dp),
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            label = { Text("Rechercher") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                // Zone du champ, exclue de la fermeture du clavier au tap.
                .onGloballyPositioned { searchBounds = it },
            // "Done" ferme le clavier et lâche le focus.
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                focusManager.clearFocus()
                keyboard?.hide()
            }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextColor,
                unfocusedTextColor = TextColor,
                cursorColor = Accent,
                focusedBorderColor = Accent,
                unfocusedBorderColor = Muted,
            ),
        )
        Spacer(Modifier.height(8.dp))
        // Filtre par catégorie : mobile uniquement, affiché s'il y a plus d'une puce.
        if (!isTv && chips.size > 1) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(end = 8.dp),
            ) {
                // Chip strings serve as item keys, so the chip list must not hold duplicates.
                items(chips, key = { it }) { c ->
                    Text(
                        text = c,
                        modifier = Modifier.clickable { selectedChip = c },
                        color = if (c == selectedChip) Accent else Muted,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            for (group in shown) {
                item(key = "g-${group.id}") {
                    GroupSwitcherRow(
                        group = group,
                        favorite = group.id in favoriteIds,
                        selected = currentId != null && group.containsStream(currentId),
                        expanded = expandedGroupId == group.id,
                        showButtons = showButtons,
                        isTv = isTv,
                        requester = requester(focusRequesters, group.id),
                        onPick = { onPickGroup(group) },
                        onToggleFavorite = { onToggleFavorite(group) },
                        onExpand = { expandedGroupId = group.id },
                        onCollapse = { expandedGroupId = null },
                    )
                }
                if (expandedGroupId == group.id) {
                    // Variant keys use "v-" and group keys use "g-". All items share one
                    // LazyColumn, and keys there must be unique, so a group and a channel with the
                    // same id must not clash.
                    items(group.variants, key = { "v-${it.channel.id}" }) { v ->
                        VariantSwitcherRow(
                            variant = v,
                            selected = v.channel.id == currentId,
                            isTv = isTv,
                            onPick = { onPickVariant(v.channel) },
                            // Replie et ramène le focus à la ligne du groupe parent.
                            onCollapse = {
                                expandedGroupId = null
                                requester(focusRequesters, group.id).requestFocus()
                            },
                        )
                    }
                }
            }
        }
    }
}

// getOrPut hands back the same FocusRequester for an id on every recomposition, so a later
// requestFocus reaches the row that was attached to it.
internal fun requester(focusRequesters: MutableMap<String, FocusRequester>, id: String): FocusRequester =
    focusRequesters.getOrPut(id) { FocusRequester() }

@Composable
internal fun GroupSwitcherRow(
    group: ChannelGroup,
    favorite: Boolean,
    selected: Boolean,
    expanded: Boolean,
    showButtons: Boolean,
    isTv: Boolean,
    requester: FocusRequester,
    onPick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
) {
    val base = Modifier
        .fillMaxWidth()
        // Rattaché pour que le panneau puisse redonner le focus à la ligne.
        .focusRequester(requester)
        .background(if (selected) CurrentBg else Color.Transparent)
        .height(56.dp)
    Row(
        modifier = base
            // TV : flèche ▶ déplie les trames, ◀ replie ; la touche est consommée
            // quand elle agit. Aucun effet si une seule trame.
            .onKeyEvent { e ->
                if (isTv && e.type == KeyEventType.KeyDown) {
                    when (e.key) {
                        Key.DirectionRight -> {
                            // With one variant or an already expanded group the key is not
                            // consumed, so normal focus movement to the right still happens.
                            if (group.variants.size > 1 && !expanded) { onExpand(); true }
                            else false
                        }
                        // Left collapses only when expanded. Otherwise the event passes on for
                        // ordinary focus navigation.
                        Key.DirectionLeft -> if (expanded) { onCollapse(); true } else false
                        else -> false
                    }
                } else false
            }
            // Clic : sélection du groupe. Sans boutons, le long-clic bascule le
            // favori, l'étoile n'étant alors pas cliquable.
            .then(
                if (showButtons) {
                    Modifier.clickable(onClick = onPick)
                } else {
                    // Without buttons the long press is the only way to toggle the favorite, since
                    // the star is display only.
                    Modifier.combinedClickable(onClick = onPick, onLongClick = onToggleFavorite)
                },
            )
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChannelLogo(group.logoUrl, group.name, size = 40)
        Spacer(Modifier.width(10.dp))
        // TV : le nombre de trames s'ajoute au nom.
        val label = if (isTv && group.variants.size > 1) {
            "${group.name} (${group.variants.size})"
        } else {
            group.name
        }
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = TextColor,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (showButtons) {
            // Multi-trames : chip "[N ▾]" (déplié : ▴) qui bascule le dépliage.
            if (group.variants.size > 1) {
                val arrow = if (expanded) "▴" else "▾"
                // The chip toggles expansion in both directions. It only appears for groups with
                // more than one variant.
                Text(
                    text = "[${group.variants.size} $arrow]",
                    modifier = Modifier
                        .clickable { if (expanded) onCollapse() else onExpand() }
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    color = Accent,
                    fontSize = 13.sp,
                )
            }
            // With buttons, a plain click on the row selects the group, and the favorite has its
            // own button.
            IconButton(onClick = onToggleFavorite) { FavoriteIcon(favorite) }
        } else {
            // Étoile d'affichage seule (l'appui-long bascule le favori).
            Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                FavoriteIcon(favorite)
            }
        }
    }
}

@Composable
private fun VariantSwitcherRow(
    variant: ChannelVariant,
    selected: Boolean,
    isTv: Boolean,
    onPick: () -> Unit,
    onCollapse: () -> Unit,
) {
    val base = Modifier
        .fillMaxWidth()
        .background(if (selected) CurrentBg else Color(0xFF1A1A1A))
        .height(44.dp)
    Row(
        modifier = base
            // TV : flèche ◀ replie ; la touche est alors consommée.
            .onKeyEvent { e ->
                if (isTv && e.type == KeyEventType.KeyDown &&
                    e.key == Key.DirectionLeft
                ) {
                    onCollapse(); true
                } else false
            }
            .then(
                if (isTv) {
                    // On TV a long press on a variant row performs no action. A short press picks
                    // the variant.
                    Modifier.combinedClickable(onClick = onPick, onLongClick = {})
                } else {
                    Modifier.clickable(onClick = onPick)
                },
            )
            .padding(start = 58.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = variant.label,
            color = Muted,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun ChannelLogo(url: String, name: String, size: Int) {
    // size is in dp. The logo is clipped to a circle so it matches the initial placeholder.
    ChannelLogo(url, name, Modifier.size(size.dp).clip(CircleShape))
}

@Composable
fun ChannelLogo(url: String, name: String, modifier: Modifier) {
    // A blank URL skips the image loader and shows the initial directly.
    if (url.isBlank()) {
        InitialLogo(name, modifier)
    } else {
        SubcomposeAsyncImage(
            model = url,
            contentDescription = name,
            modifier = modifier,
            loading = { InitialLogo(name, Modifier.fillMaxSize()) },
            error = { InitialLogo(name, Modifier.fillMaxSize()) },
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
fun InitialLogo(name: String, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(CircleShape)
            .background(CurrentBg),
        contentAlignment = Alignment.Center,
    ) {
        // Leading spaces are ignored. An empty or blank name shows "?".
        val initial = name.trim().firstOrNull()?.uppercase() ?: "?"
        Text(text = initial, color = Accent, fontSize = 16.sp)
    }
}

@Composable
fun FavoriteIcon(favorite: Boolean) {
    Icon(
        imageVector = if (favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
        contentDescription = null,
        tint = if (favorite) Accent else Muted,
    )
}

/**
 * Lâche le focus et ferme le clavier à chaque appui non consommé sur ce
 * conteneur, sauf dans la zone renvoyée par [exclude].
 */
@Composable
fun Modifier.dismissKeyboardOnTapOutside(exclude: () -> LayoutCoordinates?): Modifier {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    var host by remember { mutableStateOf<LayoutCoordinates?>(null) }
    return this
        .onGloballyPositioned { host = it }
        .pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Only a new press is handled. Moves, releases and events with no down change
                    // are skipped, so a drag or scroll does not close the keyboard.
                    val down = event.changes.firstOrNull { it.changedToDown() } ?: continue
                    // Until the first layout the host position is unknown, so presses are ignored.
                    val hostCoords = host ?: continue
                    // exclude is read on each press rather than captured, because
                    // pointerInput(Unit) never restarts and the field's coordinates change after
                    // layout.
                    val excluded = exclude()
                    // boundsInWindow needs attached coordinates. The press position is local to
                    // the host and is turned into window space before it is compared with the
                    // field's bounds.
                    if (excluded != null && excluded.isAttached &&
                        excluded.boundsInWindow().contains(hostCoords.localToWindow(down.position))
                    ) continue
                    // Clearing focus alone can leave the keyboard open, so both focus and keyboard
                    // are dropped.
                    focusManager.clearFocus()
                    keyboard?.hide()
                }
            }
        }
}
