/*
 * Carries the fields of an incoming intercom call, read either from a push data map or from Intent
 * extras, and decodes the SIP connection parameters lazily. The data-map overload of from filters
 * on type; the Bundle overload reads back what fillIntent wrote. Both overloads require objectId
 * and otherwise return null. The sip JSON travels through the Intent as raw text and is parsed
 * only when sip is first read.
 */
package sh.doka.hub.droid.call

import android.content.Intent
import android.os.Bundle
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Payload входящего вызова: data-сообщение с type="domofon_call".
 * `sip` → JSON-строка с `SipParams`.
 *
 * [fillIntent] кладёт те же поля в Intent extras, а [from]`(Bundle)` собирает их обратно.
 */
data class DomofonCallPayload(
    val objectId: String,
    val callId: String?,
    val addressLabel: String?,
    val frameUrl: String?,
    val sipJson: String?,
) {
    /**
     * Parsed once, on first read. A missing, malformed or incomplete sip string yields null rather
     * than an exception.
     */
    val sip: SipParams? by lazy { sipJson?.let(::parseSip) }

    /**
     * Calls without a callId fall back to objectId, so two such calls for the same object share
     * one key.
     */
    val dedupKey: String get() = callId ?: objectId

    /**
     * Writes all five fields, nulls included, under the same keys the Bundle overload reads. sip
     * stays as raw JSON text.
     */
    fun fillIntent(intent: Intent): Intent = intent
        .putExtra("objectId", objectId)
        .putExtra("callId", callId)
        .putExtra("addressLabel", addressLabel)
        .putExtra("frameUrl", frameUrl)
        .putExtra("sip", sipJson)

    companion object {
        /** Из data-карты сообщения; null — это не payload вызова. */
        fun from(data: Map<String, String>): DomofonCallPayload? {
            // Any other type value, or a missing type, means the message is not a call.
            if (data["type"] != "domofon_call") return null
            // objectId is the only mandatory field. Other absent fields become null.
            val objectId = data["objectId"] ?: return null
            return DomofonCallPayload(
                objectId = objectId,
                callId = data["callId"],
                addressLabel = data["addressLabel"],
                frameUrl = data["frameUrl"],
                sipJson = data["sip"],
            )
        }

        /** Из intent-extras, которые положил [fillIntent]. null — не вызов. */
        fun from(extras: Bundle?): DomofonCallPayload? {
            // There is no type check here, so any Bundle holding an objectId string counts as a
            // call.
            val objectId = extras?.getString("objectId") ?: return null
            return DomofonCallPayload(
                objectId = objectId,
                callId = extras.getString("callId"),
                addressLabel = extras.getString("addressLabel"),
                frameUrl = extras.getString("frameUrl"),
                sipJson = extras.getString("sip"),
            )
        }

        private fun parseSip(raw: String): SipParams? = try {
            val o = Json.parseToJsonElement(raw).jsonObject
            // Reads a key only when it holds a primitive. Numbers and booleans come back as their
            // text form, and objects or arrays give null.
            fun s(k: String) = (o[k] as? JsonPrimitive)?.content
            val wss = s("wss") ?: return null
            val uri = s("uri") ?: return null
            val target = s("target") ?: return null
            // Entries that are not objects, or whose urls is neither a string nor an array, are
            // dropped. A missing iceServers gives an empty list. For example, {"urls":"stun:x"}
            // becomes urls ["stun:x"].
            val ice = (o["iceServers"] as? JsonArray)?.mapNotNull { e ->
                val eo = e as? JsonObject ?: return@mapNotNull null
                val urls = when (val u = eo["urls"]) {
                    is JsonPrimitive -> listOf(u.content)
                    is JsonArray -> u.map { it.jsonPrimitive.content }
                    else -> return@mapNotNull null
                }
                SipParams.IceServer(urls, (eo["username"] as? JsonPrimitive)?.content,
                    (eo["credential"] as? JsonPrimitive)?.content)
            } ?: emptyList()
            // authUser, password and jwt are optional and may be null.
            SipParams(wss, uri, target, s("authUser"), s("password"), s("jwt"), ice)
        } catch (e: Exception) {
            // Any parse failure lands here, including a non-primitive element inside urls, and it
            // makes the whole sip null.
            null
        }
    }
}
