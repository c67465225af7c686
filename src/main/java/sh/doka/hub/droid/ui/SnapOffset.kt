package sh.doka.hub.droid.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Мгновенное (без анимации) выставление offset в [target].
 */
internal suspend fun snapOffset(offsetX: Animatable<Float, AnimationVector1D>, target: Float) {
    // snapTo stops any running animation and sets the value immediately.
    offsetX.snapTo(target)
}
