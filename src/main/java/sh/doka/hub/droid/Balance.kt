package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/**
 * Balance in kopecks with the next charge, if one is planned.
 */
@Serializable
data class Balance(
    val amount: Long = 0L,
    val upcoming: UpcomingCharge? = null,
)
