/*
 * Collects login-code strings and clears PushEvents.loginCode's replay cache on each emission. It
 * writes the shared code state only when at least four digits are present, keeping the first four.
 */
package sh.doka.hub.droid.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import sh.doka.hub.droid.PushEvents

internal class LoginCodeCollector(
    private val code: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Код доставлен — сбрасываем replay cache.
        PushEvents.loginCode.resetReplayCache()
        val digits = value.filter(Char::isDigit).take(4)
        // For example, "12a3" filters to "123", which has fewer than four digits, so code keeps
        // its previous value.
        if (digits.length == 4) {
            code.value = digits
        }
    }
}
