/*
 * Forwards each web page console message to logcat under the HubShellWeb tag, prefixed with its
 * level, source and line.
 */
package sh.doka.hub.droid.ui

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

internal class ShellConsoleClient : WebChromeClient() {
    // Пересылает сообщения консоли веба в logcat.
    override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
        Log.i("HubShellWeb", "${msg.messageLevel()} ${msg.sourceId()}:${msg.lineNumber()} ${msg.message()}")
        // Returning true marks the message as handled, so WebChromeClient's default console
        // handling is skipped.
        return true
    }
}
