/*
 * Answers a server's Digest challenge by parsing its parameters, computing the MD5 response and
 * returning the Authorization header value. parseChallenge turns the WWW-Authenticate text into a
 * map with lowercase keys, and md5 produces lowercase hex.
 */
package sh.doka.hub.droid.call

import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/** Digest MD5 (RFC 2617/3261). */
object SipDigest {

    /** Собирает `Authorization`-заголовок под `WWW-Authenticate` сервера. */
    fun authorizationHeader(
        challenge: String,
        method: String,
        uri: String,
        username: String,
        password: String,
    ): String? {
        val p = parseChallenge(challenge)
        // Without realm or nonce no header can be built, so the caller gets null.
        val realm = p["realm"] ?: return null
        val nonce = p["nonce"] ?: return null
        // Only the auth option is used. A challenge offering only auth-int is treated as having no
        // qop, so the simpler form without cnonce is sent.
        val qop = p["qop"]?.split(",")?.map { it.trim() }?.firstOrNull { it == "auth" }

        // A fresh random 32-hex-character cnonce is made per call, while nc is fixed at 00000001
        // for every header built.
        val cnonce = UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT)
        val nc = "00000001"
        val ha1 = md5("$username:$realm:$password")
        val ha2 = md5("$method:$uri")
        // With qop, the hash also covers nc, cnonce and "auth"; without qop it covers only ha1,
        // nonce and ha2.
        val response = if (qop != null)
            md5("$ha1:$nonce:$nc:$cnonce:auth:$ha2")
        else
            md5("$ha1:$nonce:$ha2")

        val parts = mutableListOf(
            "Digest username=\"$username\"",
            "realm=\"$realm\"",
            "nonce=\"$nonce\"",
            "uri=\"$uri\"",
            "response=\"$response\"",
            "algorithm=MD5",
        )
        if (qop != null) parts += listOf("qop=auth", "cnonce=\"$cnonce\"", "nc=$nc")
        // opaque is echoed back unchanged when the server sent one.
        p["opaque"]?.let { parts += "opaque=\"$it\"" }
        return parts.joinToString(", ")
    }

    private fun parseChallenge(challenge: String): Map<String, String> {
        val start = challenge.indexOf("Digest ", ignoreCase = true)
        // 7 is the length of "Digest ". Text without that prefix is parsed whole.
        val body = if (start >= 0) challenge.substring(start + 7) else challenge
        val map = linkedMapOf<String, String>()
        // Commas inside quoted values, as in qop="auth-int,auth", do not split.
        body.split(Regex(""",(?=(?:[^"]*"[^"]*")*[^"]*$)""")).forEach { part ->
            val kv = part.split("=", limit = 2)
            // Keys are lowercased and surrounding quotes are stripped. Parts without '=' are
            // skipped, and a repeated key keeps its last value.
            if (kv.size == 2) map[kv[0].trim().lowercase(Locale.ROOT)] = kv[1].trim().trim('"')
        }
        return map
    }

    private fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 32 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
