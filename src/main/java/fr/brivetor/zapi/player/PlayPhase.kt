package fr.brivetor.zapi.player

private enum class PlayPhase {
    HIDDEN,
    RESOLVING,
    BUFFERING,
}
