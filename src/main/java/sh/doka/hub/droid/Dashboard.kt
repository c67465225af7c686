/*
 * Serializable dashboard summary: account is required, balance may be null, and the unread count
 * defaults to zero.
 */
package sh.doka.hub.droid

import kotlinx.serialization.Serializable

@Serializable
data class Dashboard(
    val account: DashboardAccount,
    val balance: Balance? = null,
    val unreadNotifications: Int = 0,
)
