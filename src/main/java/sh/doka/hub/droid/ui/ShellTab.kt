/*
 * Pairs a path string with a label and a vector icon.
 */
package sh.doka.hub.droid.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality and hashing use all three fields.
 */
internal data class ShellTab(
    val path: String,
    val label: String,
    val icon: ImageVector,
)
