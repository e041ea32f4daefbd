package fr.brivetor.zapi.update

/** Issue d'une vérification de mise à jour. */
enum class UpdateCheckResult {
    /** La version installée est la dernière. */
    CURRENT,
    /** Le serveur de mises à jour n'a pas répondu. */
    UNAVAILABLE,
    /** Une version plus récente est retenue pour [UpdatePrompt]. */
    AVAILABLE,
    /** Vérification non forcée trop proche de la précédente : rien n'a été demandé. */
    NOT_DUE,
}
