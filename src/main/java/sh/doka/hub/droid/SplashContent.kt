package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/**
 * Texts for the splash screen plus the register/login call-to-actions.
 * Every field has a default, so content missing from the decoded data
 * falls back to the built-in copy.
 */
@Serializable
data class SplashContent(
    val title: String = "интернет — общее дело",
    // The slice of [title] rendered in the accent color ("общее"); may be null.
    val titleAccent: String? = "общее",
    val helpLabel: String = "помощь",
    // Header logo URL; null when no logo is set.
    val logoUrl: String? = null,
    val join: SplashChoice = SplashChoice(
        "присоединиться",
        "вступить в кооператив",
    ),
    val login: SplashChoice = SplashChoice(
        "войти",
        "я уже участник",
    ),
    val missionTitle: String = "мы — цифровое сообщество",
    val missionTitleAccent: String? = "цифровое сообщество",
    val missionSub: String = "подробнее о нашей миссии",
)
