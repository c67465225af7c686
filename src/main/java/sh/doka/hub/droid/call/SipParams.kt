package sh.doka.hub.droid.call

/**
 * SIP bootstrap parameters.
 *
 * @property wss WebSocket SIP endpoint.
 * @property uri Caller SIP URI.
 * @property target SIP target to dial.
 * @property authUser Authentication username, if any.
 * @property password Authentication password, if any.
 * @property jwt JWT for authentication, if any.
 * @property iceServers Optional STUN/TURN configuration.
 */
data class SipParams(
    val wss: String,
    val uri: String,
    val target: String,
    val authUser: String? = null,
    val password: String? = null,
    val jwt: String? = null,
    val iceServers: List<IceServer> = emptyList(),
) {
    /** True when [wss] uses the `wss://` scheme. */
    val isValid: Boolean get() = wss.startsWith("wss://")

    /**
     * WebRTC ICE/STUN/TURN entry.
     *
     * @property urls One or more `stun:` / `turn:` URIs.
     * @property username TURN authentication username, if any.
     * @property credential TURN authentication credential, if any.
     */
    data class IceServer(
        val urls: List<String>,
        val username: String? = null,
        val credential: String? = null,
    )
}
