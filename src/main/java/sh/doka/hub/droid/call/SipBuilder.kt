/*
 * Formats outgoing SIP text. request builds a request line with caller-given headers and body, and
 * response answers a parsed SipMessage by echoing its routing headers. Both add Content-Length
 * themselves and end the head with CRLF plus a blank line.
 */
package sh.doka.hub.droid.call

/** Сборка исходящих SIP-сообщений. */
object SipBuilder {

    fun request(method: String, uri: String, headers: List<Pair<String, String>>, body: String = ""): String {
        val lines = mutableListOf("$method $uri SIP/2.0")
        headers.forEach { (k, v) -> lines += "$k: $v" }
        // Length is counted in UTF-8 bytes, not characters: a body of "é" gives Content-Length: 2.
        val bytes = body.toByteArray(Charsets.UTF_8).size
        lines += "Content-Length: $bytes"
        return lines.joinToString("\r\n") + "\r\n\r\n" + body
    }

    /** Минимальный ответ на запрос [to]: копирует только его маршрутные заголовки, без тела. */
    fun response(to: SipMessage, status: Int, reason: String): String {
        val keep = listOf("Via", "From", "To", "Call-ID", "CSeq", "Record-Route")
        // Matching ignores case, keeps the request's header order and spelling, and keeps repeated
        // Via or Record-Route lines.
        val routeHeaders = to.headers.filter { (k, _) -> keep.any { k.equals(it, ignoreCase = true) } }
        val lines = mutableListOf("SIP/2.0 $status $reason")
        routeHeaders.forEach { (k, v) -> lines += "$k: $v" }
        lines += "Content-Length: 0"
        return lines.joinToString("\r\n") + "\r\n\r\n"
    }
}
