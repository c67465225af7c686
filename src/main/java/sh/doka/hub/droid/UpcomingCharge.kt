/*
 * Holds an amount and an optional date string for kotlinx serialization.
 */
package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/**
 * The defaults let input missing either key decode as 0 and null.
 */
@Serializable
data class UpcomingCharge(
    val amount: Long = 0L,
    val date: String? = null
)
