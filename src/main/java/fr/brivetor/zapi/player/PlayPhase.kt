/*
 * Lists three internal player phases, in this order: hidden, resolving and buffering.
 */
package fr.brivetor.zapi.player

internal enum class PlayPhase {
    HIDDEN,
    RESOLVING,
    BUFFERING,
}
