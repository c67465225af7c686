package sh.doka.hub.droid.call

/** A parsed SIP message: first line [startLine] + [headers] + [body]. */
class SipMessage(
    val startLine: String,
    val headers: List<Pair<String, String>>,
    val body: String,
) {
    /**
     * Only responses start with "SIP/2.0". Every other start line counts as a request.
     */
    val isRequest: Boolean get() = !startLine.startsWith("SIP/2.0")

    /** METHOD for a request; null for a response. */
    val method: String? get() = if (isRequest) startLine.split(" ").firstOrNull() else null

    /** Response status; null for a request. */
    val statusCode: Int? get() = if (isRequest) null else startLine.split(" ").getOrNull(1)?.toIntOrNull()

    /**
     * CSeq is "<number> <method>", so "2 INVITE" gives INVITE.
     */
    val cseqMethod: String? get() = header("CSeq")?.split(" ")?.lastOrNull()

    /**
     * First match wins. For repeated headers such as Via, this is the topmost one.
     */
    fun header(name: String): String? = headers.firstOrNull { (k, _) -> k.equals(name, ignoreCase = true) }?.second

    companion object {
        /** tag=... parameter from a From/To header value. */
        fun tagOf(headerValue: String?): String? {
            val h = headerValue ?: return null
            // The first segment is the address, so it is skipped. "<sip:a@b>;tag=xyz" gives "xyz".
            return h.split(";").drop(1).firstNotNullOfOrNull { param ->
                val kv = param.split("=")
                if (kv.size == 2 && kv[0].trim() == "tag") kv[1].trim() else null
            }
        }

        /** URI from a `<sip:...>` header value, else the part before the first `;`. */
        fun uriOf(headerValue: String?): String? {
            val h = headerValue ?: return null
            val a = h.indexOf('<')
            val b = h.indexOf('>')
            // Falls back when the brackets are missing or reversed.
            return if (a in 0 until b) h.substring(a + 1, b) else h.split(";").firstOrNull()
        }

        fun parse(raw: String): SipMessage? {
            // Accepts CRLF or bare LF. Body line endings become LF too, so the body length can
            // differ from Content-Length.
            val text = raw.replace("\r\n", "\n")
            val sep = text.indexOf("\n\n")
            val head = if (sep < 0) text else text.substring(0, sep)
            val body = if (sep < 0) "" else text.substring(sep + 2)
            val lines = head.split("\n").toMutableList()
            if (lines.isEmpty()) return null
            val start = lines.removeAt(0)
            // A leading blank line makes the start line empty and rejects the message.
            if (start.isEmpty()) return null
            // Lines without a colon are dropped. Splitting at the first colon keeps "sip:" values
            // whole.
            val headers = lines.mapNotNull { line ->
                val colon = line.indexOf(':')
                if (colon < 0) null else line.substring(0, colon).trim() to line.substring(colon + 1).trim()
            }
            return SipMessage(start, headers, body)
        }
    }
}
