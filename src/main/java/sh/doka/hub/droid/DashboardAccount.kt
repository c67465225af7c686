/*
 * Holds nullable account strings and one boolean flag as a serializable, immutable value.
 */
package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes.
 */
@Serializable
data class DashboardAccount(
    val addressLabel: String? = null,
    val phone: String? = null,
    val fio: String? = null,
    val fioFull: String? = null,
    val pg19Number: Boolean = false,
)
