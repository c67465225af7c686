/*
 * The SIP-over-WSS part of HubStub, a stand-in for the door panel's SIP server: one WebSocket
 * (subprotocol sip) per session. INVITE is challenged with a digest (RFC 2617, MD5, qop=auth) and
 * checked against HubStub.sipPassword; then 180 Ringing and 200 OK with an SDP answer made from the
 * offer. ACK, BYE, CANCEL (200 + 487 for the INVITE) are handled; sendBye() hangs up from this side.
 */
package sh.doka.hub.stub

import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class SipSession(private val hub: HubStub) : WebSocketListener() {

    private class Msg(val start: String, val headers: List<Pair<String, String>>, val body: String) {
        fun header(name: String) = headers.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second
    }

    private var socket: WebSocket? = null
    private val nonces = mutableSetOf<String>()
    private val toTag = HubStub.hex(4)
    private var invite: Msg? = null
    private var answered = false
    private var pendingAnswer: ScheduledFuture<*>? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
    }

    @Synchronized
    override fun onMessage(webSocket: WebSocket, text: String) {
        socket = webSocket
        val msg = parse(text) ?: return
        if (msg.start.startsWith("SIP/2.0")) return // replies to our BYE
        hub.note("SIP ${msg.start}")
        // A BYE always gets 200 OK here, whether or not it matches the answered call. Any other
        // unknown method gets 405 without an Allow header. RFC 3261 answers a BYE outside any
        // dialog with 481 and requires Allow in every 405.
        when (msg.start.substringBefore(' ')) {
            "INVITE" -> invite(msg)
            "ACK" -> Unit
            "BYE" -> { reply(msg, 200, "OK"); invite = null }
            "CANCEL" -> cancel(msg)
            "OPTIONS" -> reply(msg, 200, "OK")
            else -> reply(msg, 405, "Method Not Allowed")
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        pendingAnswer?.cancel(false)
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        pendingAnswer?.cancel(false)
    }

    private fun invite(msg: Msg) {
        val auth = msg.header("Authorization")
        if (auth == null) {
            val nonce = HubStub.token("n")
            nonces += nonce
            reply(msg, 401, "Unauthorized",
                listOf("WWW-Authenticate" to "Digest realm=\"$REALM\", nonce=\"$nonce\", qop=\"auth\", algorithm=MD5"))
            return
        }
        if (!digestOk(auth, msg.start.split(" ")[1])) return reply(msg, 403, "Forbidden")
        val answer = sdpAnswer(msg.body) ?: return reply(msg, 488, "Not Acceptable Here")
        invite = msg
        answered = false
        reply(msg, 180, "Ringing")
        if (!hub.sipAnswer) return
        pendingAnswer = timer.schedule({
            synchronized(this) {
                if (invite === msg && !answered) {
                    answered = true
                    hub.sipCall = this
                    reply(msg, 200, "OK", listOf(
                        "Contact" to "<sip:door-d1@${HubStub.SIP_DOMAIN};transport=ws>",
                        "Content-Type" to "application/sdp",
                    ), answer)
                }
            }
        }, hub.sipAnswerDelayMs, TimeUnit.MILLISECONDS)
    }

    /** RFC 2617: response = MD5(HA1:nonce[:nc:cnonce:qop]:HA2) for a nonce this session issued. */
    private fun digestOk(auth: String, requestUri: String): Boolean {
        val p = Regex("""(\w+)=(?:"([^"]*)"|([^,\s]+))""").findAll(auth.substringAfter("Digest "))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        val nonce = p["nonce"]
        if (nonce !in nonces || p["username"] != hub.sipUser || p["realm"] != REALM || p["uri"] != requestUri) return false
        val ha1 = md5("${hub.sipUser}:$REALM:${hub.sipPassword}")
        val ha2 = md5("INVITE:$requestUri")
        val expected = if (p["qop"] == "auth") md5("$ha1:$nonce:${p["nc"]}:${p["cnonce"]}:auth:$ha2")
        else md5("$ha1:$nonce:$ha2")
        return expected == p["response"]
    }

    private fun cancel(msg: Msg) {
        // This stub answers a CANCEL with 200 OK even when no INVITE with its Call-ID is pending.
        // RFC 3261 answers such a CANCEL with 481 Call/Transaction Does Not Exist.
        reply(msg, 200, "OK")
        val inv = invite ?: return
        if (answered || inv.header("Call-ID") != msg.header("Call-ID")) return
        pendingAnswer?.cancel(false)
        invite = null
        reply(inv, 487, "Request Terminated")
    }

    /** The door panel hangs up: BYE to the Contact of the answered INVITE. */
    @Synchronized
    fun sendBye(): Boolean {
        val inv = invite?.takeIf { answered } ?: return false
        val contact = inv.header("Contact")?.substringAfter('<')?.substringBefore('>') ?: return false
        send(listOf(
            "BYE $contact SIP/2.0",
            "Via: SIP/2.0/WSS ${HubStub.SIP_DOMAIN};branch=z9hG4bK${HubStub.hex(6)}",
            "Max-Forwards: 70",
            "From: ${inv.header("To")};tag=$toTag",
            "To: ${inv.header("From")}",
            "Call-ID: ${inv.header("Call-ID")}",
            "CSeq: 1 BYE",
        ), "")
        invite = null
        return true
    }

    private fun reply(req: Msg, code: Int, reason: String, extra: List<Pair<String, String>> = emptyList(), body: String = "") {
        val routing = req.headers.filter { (k, _) ->
            listOf("Via", "From", "To", "Call-ID", "CSeq").any { it.equals(k, ignoreCase = true) }
        }.map { (k, v) -> if (k.equals("To", true) && ";tag=" !in v) "$k: $v;tag=$toTag" else "$k: $v" }
        send(listOf("SIP/2.0 $code $reason") + routing + extra.map { "${it.first}: ${it.second}" }, body)
    }

    private fun send(lines: List<String>, body: String) {
        val length = body.toByteArray(Charsets.UTF_8).size
        socket?.send((lines + "Content-Length: $length").joinToString("\r\n") + "\r\n\r\n" + body)
    }

    companion object {
        const val REALM = "hub-stub"
        private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "sip-stub").apply { isDaemon = true } }

        private fun parse(raw: String): Msg? {
            val text = raw.replace("\r\n", "\n")
            val head = text.substringBefore("\n\n")
            val lines = head.split("\n")
            if (lines.first().isBlank()) return null
            val headers = lines.drop(1).filter { ':' in it }.map { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
            return Msg(lines.first(), headers, if ("\n\n" in text) text.substringAfter("\n\n") else "")
        }

        private fun md5(s: String) =
            MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /** An audio answer to [offer]: its first codec (opus if offered), the mirrored direction, own ICE/DTLS values. */
        fun sdpAnswer(offer: String): String? {
            val lines = offer.lines().map { it.trimEnd('\r') }.filter { it.isNotEmpty() }
            val m = lines.indexOfFirst { it.startsWith("m=audio ") }
            if (m < 0) return null
            val parts = lines[m].split(" ")
            val media = lines.drop(m + 1).takeWhile { !it.startsWith("m=") }
            val pt = parts.drop(3).firstOrNull { f -> media.any { it.startsWith("a=rtpmap:$f ") && "opus" in it.lowercase() } }
                ?: parts.getOrNull(3) ?: return null
            val dir = when {
                "a=sendonly" in media -> "a=recvonly"
                "a=recvonly" in media -> "a=sendonly"
                "a=inactive" in media -> "a=inactive"
                else -> "a=sendrecv"
            }
            val mid = media.firstOrNull { it.startsWith("a=mid:") }
            val out = mutableListOf("v=0", "o=hub-stub ${System.currentTimeMillis()} 1 IN IP4 127.0.0.1", "s=-", "t=0 0")
            if (mid != null && lines.any { it.startsWith("a=group:BUNDLE") }) out += "a=group:BUNDLE ${mid.removePrefix("a=mid:")}"
            out += listOf("m=audio 40000 ${parts[2]} $pt", "c=IN IP4 127.0.0.1")
            out += media.filter { it.startsWith("a=rtpmap:$pt ") || it.startsWith("a=fmtp:$pt ") || it == "a=rtcp-mux" }
            out += listOfNotNull(mid, dir)
            if (lines.any { it.startsWith("a=ice-ufrag:") }) {
                out += listOf("a=ice-ufrag:${HubStub.hex(4)}", "a=ice-pwd:${HubStub.hex(12)}",
                    "a=candidate:1 1 udp 2130706431 127.0.0.1 40000 typ host")
            }
            if (lines.any { it.startsWith("a=fingerprint:") }) {
                val der = MessageDigest.getInstance("SHA-256").digest(HubStub.certificate.certificate.encoded)
                out += listOf("a=fingerprint:sha-256 " + der.joinToString(":") { "%02X".format(it) }, "a=setup:active")
            }
            return out.joinToString("\r\n", postfix = "\r\n")
        }
    }
}
