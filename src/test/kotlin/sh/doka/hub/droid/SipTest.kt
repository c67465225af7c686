/*
 * Pins the behaviour the call code needs from its SIP helpers by feeding literal inputs and
 * comparing the output with hand-computed strings, values or nulls. Digest authentication is
 * checked against a worked example with and without qop. One parsed BYE request is reused to build
 * a reply, so the copied headers can be compared line by line. The call push parser gets FCM-style
 * data maps to show which ones yield a payload and a usable sip block. The tests share no state.
 */
package sh.doka.hub.droid

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import sh.doka.hub.droid.call.DomofonCallPayload
import sh.doka.hub.droid.call.SipBuilder
import sh.doka.hub.droid.call.SipDigest
import sh.doka.hub.droid.call.SipMessage
import sh.doka.hub.droid.call.SipParams

/** Rules the call jobs rest on: digest auth, SIP parsing/building, the call push payload. */
class SipTest {
    /**
     * Lower-case hex MD5 of the string's bytes in the platform default charset; used to recompute
     * the qop response from the known HA1, nonce, HA2 and the cnonce the header picked.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Takes the first value after key=, quoted or not, up to a quote or comma, so a quoted list
     * would give only its first item; !! makes a missing key fail the test.
     */
    private fun param(header: String, key: String) = Regex("""$key="?([^",]+)""").find(header)!!.groupValues[1]

    @Test fun digestFollowsRfc2617WithAndWithoutQop() {
        // RFC 2617 §3.5: Mufasa / "Circle Of Life"; HA1 and HA2 are the RFC's own values.
        val challenge = """Digest realm="testrealm@host.com", nonce="dcd98b7102dd2f0e8b11d0f600bfb0c093", opaque="5ccc069c403ebaf9f0171e9517f40e41""""
        // Without qop in the challenge the expected response is MD5 of HA1:nonce:HA2, the opaque
        // must be echoed and no qop parameter may appear.
        val plain = SipDigest.authorizationHeader(challenge, "GET", "/dir/index.html", "Mufasa", "Circle Of Life")!!
        assertEquals("670fd8c2df070c60b045671b8b24ff02", param(plain, "response"))
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", param(plain, "opaque"))
        assertTrue("qop" !in plain)

        // When auth and auth-int are offered, auth must be chosen with nc 00000001 and a cnonce
        // the helper makes itself, so the response can only be checked by reading that cnonce back
        // out of the header.
        val withQop = SipDigest.authorizationHeader("$challenge, qop=\"auth,auth-int\"", "GET", "/dir/index.html", "Mufasa", "Circle Of Life")!!
        val cnonce = param(withQop, "cnonce")
        assertEquals(md5("939e7578ed9e3c518a452acee763bce9:dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:$cnonce:auth:39aff3a2bab6126f332b942af96d3366"),
            param(withQop, "response"))
        // The comma after auth shows qop is written unquoted with another parameter after it.
        assertTrue("qop=auth," in withQop && "nc=00000001" in withQop)

        // A challenge lacking realm, or lacking nonce, must give null rather than a header.
        assertNull(SipDigest.authorizationHeader("""Digest nonce="n"""", "INVITE", "sip:a@b", "u", "p"))
        assertNull(SipDigest.authorizationHeader("""Digest realm="r"""", "INVITE", "sip:a@b", "u", "p"))
    }

    @Test fun parsesRequestsAndResponsesAndBuildsReplies() {
        // Two Via lines, a line with no colon and CRLF endings; the blank line at the end means no
        // body.
        val req = SipMessage.parse("BYE sip:2001@x.invalid;transport=ws SIP/2.0\r\nVia: SIP/2.0/WSS a;branch=z9hG4bK1\r\n" +
            "Via: SIP/2.0/WSS b\r\nFrom: <sip:door@h>;tag=f1\r\nTo: <sip:2001@h>;tag=t1\r\nCall-ID: c1\r\nCSeq: 7 BYE\r\n" +
            "Contact: <sip:door@h>\r\nno colon line\r\n\r\n")!!
        assertTrue(req.isRequest)
        assertEquals("BYE", req.method)
        assertNull(req.statusCode)
        // Lookup ignores the case of the name and returns the first of repeated headers.
        assertEquals("SIP/2.0/WSS a;branch=z9hG4bK1", req.header("via"))
        // Seven: both Vias are kept and the colonless line is dropped.
        assertEquals(7, req.headers.size)

        // Bare LF endings are accepted too; the text after the blank line is kept as the body, and
        // a response has no method of its own, only the one from its CSeq.
        val res = SipMessage.parse("SIP/2.0 200 OK\nCSeq: 2 INVITE\nTo: <sip:door@h>;tag=abc\nContact: <sip:door@10.0.0.1;transport=ws>;expires=60\n\nv=0\n")!!
        assertEquals(200, res.statusCode)
        assertEquals("INVITE", res.cseqMethod)
        assertNull(res.method)
        assertEquals("v=0\n", res.body)
        assertEquals("abc", SipMessage.tagOf(res.header("To")))
        assertNull(SipMessage.tagOf("<sip:a@b>"))
        // The URI inside angle brackets keeps its own parameters and loses those after the
        // bracket; without brackets it is cut at the first semicolon.
        assertEquals("sip:door@10.0.0.1;transport=ws", SipMessage.uriOf(res.header("Contact")))
        assertEquals("sip:a@b", SipMessage.uriOf("sip:a@b;lr"))
        // A message that begins with an empty line gives null.
        assertNull(SipMessage.parse("\r\nSIP/2.0 200 OK"))

        val reply = SipBuilder.response(req, 200, "OK")
        // The reply copies both Vias in order, From, To, Call-ID and CSeq, leaves out Contact,
        // adds Content-Length 0 and ends with CRLF CRLF, which split turns into two empty strings.
        assertEquals(listOf("SIP/2.0 200 OK", "Via: SIP/2.0/WSS a;branch=z9hG4bK1", "Via: SIP/2.0/WSS b", "From: <sip:door@h>;tag=f1",
            "To: <sip:2001@h>;tag=t1", "Call-ID: c1", "CSeq: 7 BYE", "Content-Length: 0", "", ""), reply.split("\r\n"))
        val invite = SipBuilder.request("INVITE", "sip:door@h", listOf("CSeq" to "1 INVITE"), "o=ё\r\n")
        // Content-Length counts UTF-8 bytes: o, =, CR and LF are one byte each and ё is two, so
        // five characters give 6.
        assertTrue(invite.startsWith("INVITE sip:door@h SIP/2.0\r\nCSeq: 1 INVITE\r\nContent-Length: 6\r\n\r\no=ё\r\n"))
    }

    @Test fun callPayloadComesOnlyFromACallPushWithAUsableSipBlock() {
        // Builds a domofon_call push for object d1 plus any extra keys and requires that it
        // parses.
        fun payload(vararg kv: Pair<String, String>) = DomofonCallPayload.from(mapOf("type" to "domofon_call", "objectId" to "d1", *kv))!!
        // A different type, or a call push without objectId, gives no payload.
        assertNull(DomofonCallPayload.from(mapOf("type" to "login_code", "objectId" to "d1")))
        assertNull(DomofonCallPayload.from(mapOf("type" to "domofon_call")))
        // The dedup key falls back to objectId and is the callId when one is present.
        assertEquals("d1", payload().dedupKey)
        assertEquals("c9", payload("callId" to "c9").dedupKey)
        // The payload still parses while sip stays null: here wss is missing, next the block is
        // not JSON, then its only ICE server lists no string URL.
        assertNull(payload("sip" to """{"uri":"sip:a@h","target":"sip:d@h"}""").sip)
        assertNull(payload("sip" to "not json").sip)
        assertNull(payload("sip" to """{"wss":"wss://h","uri":"u","target":"t","iceServers":[{"urls":[{}]}]}""").sip)
        val sip = payload("sip" to """{"wss":"wss://h/sip","uri":"sip:2001@h","target":"sip:d@h","authUser":"2001",
            "iceServers":[{"urls":"stun:s"},{"urls":["turn:a","turn:b"],"username":"u","credential":"c"},7,{"x":1}]}""").sip!!
        // urls may be one string or an array, username and credential are optional, and the
        // entries 7 and {"x":1} are dropped without rejecting the block.
        assertEquals(listOf(SipParams.IceServer(listOf("stun:s")), SipParams.IceServer(listOf("turn:a", "turn:b"), "u", "c")), sip.iceServers)
        assertEquals("2001", sip.authUser)
        // A block without password leaves password null while authUser is kept.
        assertNull(sip.password)
    }
}
