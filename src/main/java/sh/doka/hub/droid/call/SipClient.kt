/*
 * Places one outgoing call as SIP messages carried over a WebSocket, with the audio sent through
 * WebRTC. start() takes audio focus, opens the socket and builds a peer connection. Once the local
 * offer is set, and ICE gathering completes or 30 polls of 100 ms run out, the offer goes out as
 * an INVITE. Socket, SDP and ICE callbacks are posted to a main-looper handler, and the replies
 * move the state flow from Connecting through Ringing and Active to Ended, with one digest retry
 * on 401/407. finish() tears down the peer connection, socket and audio routing, and keeps the
 * first end reason.
 */
package sh.doka.hub.droid.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SIP WebRTC-клиент: WSS-транспорт (OkHttp, subprotocol `sip`) + SIP-сигналинг и медиа
 * (WebRTC/libwebrtc). Один звонок на экземпляр клиента.
 *
 * Digest-аутентификация на INVITE (401/407 → повтор INVITE с Authorization), Max-Forwards=69.
 */
class SipClient(private val params: SipParams, context: Context) {

    /**
     * Ended carries a user-facing reason, or null for a normal end such as a local hangup, a
     * remote BYE or a 487 after our CANCEL.
     */
    sealed class State {
        data object Idle : State()
        data object Connecting : State()
        data object Ringing : State()
        data object Active : State()
        data class Ended(val reason: String?) : State()
    }

    private val appContext = context.applicationContext
    /**
     * Callbacks from OkHttp and WebRTC threads are posted here, so the SIP and media fields below
     * are read and written on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state
    private val audioManager = appContext.getSystemService(AudioManager::class.java)

    // --- SIP-состояние ---
    private val callId = UUID.randomUUID().toString().lowercase()
    /**
     * Fixed for the client's lifetime and repeated in the From header of every request, which
     * keeps all requests in one dialog.
     */
    private val fromTag = shortToken()
    private val viaHost = shortToken() + ".invalid" // стабильный, в пределах одного клиента
    /**
     * Incremented before use, so the first request gets CSeq 1. INVITE and BYE take new numbers,
     * while ACK and CANCEL reuse inviteCseq.
     */
    private var cseq = 0
    /**
     * Stays 0 until the first INVITE is sent; sendCancel checks this to know whether there is
     * anything to cancel.
     */
    private var inviteCseq = 0
    /**
     * Kept so that the non-2xx ACK and the CANCEL carry the same branch as the INVITE they refer
     * to.
     */
    private var inviteBranch = ""
    /**
     * Set from the 200 OK and added to the To header of later non-INVITE requests.
     */
    private var toTag: String? = null
    /**
     * Contact URI from the 200 OK, used as the Request-URI for the 2xx ACK and the BYE. Both fall
     * back to params.target when it is null.
     */
    private var remoteTarget: String? = null
    /**
     * Limits digest authentication to one retry, so a second 401/407 ends the call.
     */
    private var authRetried = false

    // --- медиа-состояние ---
    private var socket: WebSocket? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Null until the ICE wait ends; sendInvite does nothing while it is null.
     */
    private var localSdp: String? = null
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Runs only from Idle, so a second call does nothing, and an ended client cannot be restarted
     * because finish leaves it in Ended.
     */
    fun start() {
        if (_state.value != State.Idle) return
        if (!params.isValid) {
            _state.value = State.Ended("Параметры звонка не пришли"); return
        }
        _state.value = State.Connecting
        acquireAudio()
        val req = Request.Builder()
            .url(params.wss)
            .header("Sec-WebSocket-Protocol", "sip")
            .build()
        socket = http.newWebSocket(req, listener)
        handler.postDelayed(connectTimeout, 15_000)
        // Media setup does not wait for the socket to open; the INVITE is sent whenever the ICE
        // wait ends.
        setupMediaAndInvite()
    }

    /**
     * Nothing is sent once the call is Idle or Ended. finish(null) runs in every case, so a call
     * that was not yet ended ends with no reason.
     */
    fun hangup() {
        when (_state.value) {
            is State.Active -> sendBye()
            is State.Connecting, is State.Ringing -> sendCancel()
            else -> {}
        }
        finish(null)
    }

    /**
     * Has no effect before setup or after finish, because the track is null then.
     */
    fun setMuted(muted: Boolean) {
        audioTrack?.setEnabled(!muted)
    }

    /**
     * May run more than once: the nulled fields make later calls skip the close steps, and the
     * Ended check keeps the first reason.
     */
    private fun finish(reason: String?) {
        handler.removeCallbacks(connectTimeout)
        // Wrapped in runCatching so that an exception from close or dispose does not stop the rest
        // of the teardown.
        runCatching { peerConnection?.close() }
        runCatching { peerConnection?.dispose() }
        peerConnection = null
        runCatching { audioSource?.dispose() }
        audioSource = null
        audioTrack = null
        // Code 1000 is a normal closure. The onClosing callback that may follow sees Ended and
        // does nothing.
        socket?.close(1000, null)
        socket = null
        releaseAudio()
        if (_state.value !is State.Ended) _state.value = State.Ended(reason)
    }

    /**
     * Example: "sip:1001@host" gives "1001". A URI without "@" is returned whole, minus the
     * prefix.
     */
    private fun extensionUser(): String = params.uri.removePrefix("sip:").substringBefore("@")

    /**
     * An INVITE never carries a To tag. After a 200 OK whose To tag is abc, a BYE gets To
     * "<target>;tag=abc".
     */
    private fun commonHeaders(branch: String, method: String, cseqNo: Int): MutableList<Pair<String, String>> {
        val toNameAddr = "<${params.target}>" +
            if (method != "INVITE" && toTag != null) ";tag=$toTag" else ""
        return mutableListOf(
            "Via" to "SIP/2.0/WSS $viaHost;branch=$branch",
            "Max-Forwards" to "69",
            "To" to toNameAddr,
            "From" to "<${params.uri}>;tag=$fromTag",
            "Call-ID" to callId,
            "CSeq" to "$cseqNo $method",
            "User-Agent" to "PG19Hub-Android",
        )
    }

    /**
     * The branch is the SIP magic cookie followed by 16 hex characters taken from a random UUID.
     */
    private fun newBranch(): String = "z9hG4bK" + shortToken(16)

    private fun sendInvite(authorization: String?) {
        val sdp = localSdp ?: return
        // Each INVITE takes a new CSeq and branch, including the authenticated retry: the first
        // INVITE gets CSeq 1 and the retry gets CSeq 2.
        inviteCseq = ++cseq
        inviteBranch = newBranch()
        val headers = commonHeaders(inviteBranch, "INVITE", inviteCseq).apply {
            add("Contact" to "<sip:${extensionUser()}@$viaHost;transport=ws>")
            add("Allow" to "INVITE,ACK,CANCEL,BYE,UPDATE,INFO,OPTIONS,NOTIFY")
            add("Content-Type" to "application/sdp")
            if (authorization != null) add("Authorization" to authorization)
        }
        send(SipBuilder.request("INVITE", params.target, headers, sdp))
    }

    /** ACK на не-2xx (по Request-URI исходного INVITE, тем же branch+CSeq). */
    private fun ackNon2xx(response: SipMessage) {
        var headers = commonHeaders(inviteBranch, "ACK", inviteCseq)
        val responseTo = response.header("To")
        // Takes the To header from the response, so the ACK carries the tag that the responder
        // added.
        if (responseTo != null) headers = headers.map { if (it.first == "To") "To" to responseTo else it }.toMutableList()
        send(SipBuilder.request("ACK", params.target, headers))
    }

    /** ACK на 2xx (по Contact из 200 OK, с нового branch). */
    private fun ack2xx() {
        val target = remoteTarget ?: params.target
        val headers = commonHeaders(newBranch(), "ACK", inviteCseq)
        send(SipBuilder.request("ACK", target, headers))
    }

    private fun sendCancel() {
        // Before the first INVITE there is no transaction to cancel.
        if (inviteCseq == 0) return
        send(SipBuilder.request("CANCEL", params.target, commonHeaders(inviteBranch, "CANCEL", inviteCseq)))
    }

    private fun sendBye() {
        // BYE takes the next CSeq after the INVITE, for example 2, or 3 after an auth retry.
        val cseqNo = ++cseq
        val target = remoteTarget ?: params.target
        send(SipBuilder.request("BYE", target, commonHeaders(newBranch(), "BYE", cseqNo)))
    }

    private fun send(text: String) {
        // Does nothing after finish, because the socket is null then.
        socket?.send(text)
    }

    // --- SIP-ответы ---

    private fun handleMessage(msg: SipMessage) {
        // Requests go to handleRequest. Responses to anything but INVITE, such as replies to BYE
        // or CANCEL, are ignored.
        if (msg.isRequest) return handleRequest(msg)
        if (msg.cseqMethod != "INVITE") return
        when (msg.statusCode ?: return) {
            100 -> Unit
            180, 183 -> _state.value = State.Ringing
            200 -> {
                // Both values are stored before ack2xx, which reads remoteTarget. toTag is used by
                // the later BYE.
                toTag = SipMessage.tagOf(msg.header("To"))
                remoteTarget = SipMessage.uriOf(msg.header("Contact"))
                ack2xx()
                handler.removeCallbacks(connectTimeout)
                val pc = peerConnection
                // With an empty body or no peer connection, the call becomes Active without a
                // remote description.
                if (msg.body.isNotEmpty() && pc != null) {
                    pc.setRemoteDescription(
                        sdpObserver(
                            onSet = { _state.value = State.Active },
                            onError = { sendBye(); finish("Ошибка медиа-согласования") },
                        ),
                        SessionDescription(SessionDescription.Type.ANSWER, msg.body),
                    )
                } else _state.value = State.Active
            }
            401, 407 -> {
                // The failed INVITE is ACKed before the retry. The retry takes a new CSeq and
                // branch in sendInvite.
                ackNon2xx(msg)
                val user = params.authUser
                val pass = params.password
                // WWW-Authenticate is read first and Proxy-Authenticate is the fallback.
                val challenge = msg.header("WWW-Authenticate") ?: msg.header("Proxy-Authenticate")
                val auth = if (!authRetried && user != null && pass != null && challenge != null)
                    SipDigest.authorizationHeader(challenge, "INVITE", params.target, user, pass)
                else null
                if (auth != null) {
                    authRetried = true
                    sendInvite(auth)
                } else finish("Авторизация звонка не прошла")
            }
            // A 487 answers our own CANCEL, so the call ends with no error reason.
            487 -> { ackNon2xx(msg); finish(null) }
            486, 603 -> { ackNon2xx(msg); finish("Занято") }
            else -> {
                // Any other status ends the call, with the code in the reason: 404 gives "Звонок
                // отклонён (404)".
                ackNon2xx(msg)
                finish("Звонок отклонён (${msg.statusCode})")
            }
        }
    }

    private fun handleRequest(msg: SipMessage) {
        // Requests with no method, ACK, and methods not listed get no reply.
        when (msg.method ?: return) {
            "BYE" -> { send(SipBuilder.response(msg, 200, "OK")); finish(null) }
            "NOTIFY", "UPDATE", "OPTIONS", "INFO", "MESSAGE" -> send(SipBuilder.response(msg, 200, "OK"))
            "INVITE" -> send(SipBuilder.response(msg, 488, "Not Acceptable Here"))
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Parsing runs on the main thread. Text that does not parse is dropped.
            handler.post { SipMessage.parse(text)?.let { handleMessage(it) } }
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are decoded as UTF-8 and handled like text frames.
            val text = bytes.utf8()
            handler.post { SipMessage.parse(text)?.let { handleMessage(it) } }
        }
        // The server closing the socket ends the call, as a broken one does.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            handler.post { if (_state.value !is State.Ended) finish("Соединение прервано") }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w("HubCall", "WSS оборван: ${t.message}")
            handler.post { if (_state.value !is State.Ended) finish("Соединение прервано") }
        }
    }

    private val connectTimeout = Runnable {
        // Ends the call only while it is still being set up, cancelling the pending INVITE. The
        // timer starts 15 s after start() and is removed on 200 OK.
        if (_state.value is State.Connecting || _state.value is State.Ringing) {
            // CANCEL is sent before finish, which drops the socket.
            sendCancel(); finish("Не удалось соединиться")
        }
    }

    // --- медиа (WebRTC) ---

    private fun setupMediaAndInvite() {
        // When the params list no ICE servers, one public STUN server is used.
        val iceServers = if (params.iceServers.isNotEmpty())
            params.iceServers.map { s ->
                val b = PeerConnection.IceServer.builder(s.urls)
                // Username and password are set only when present.
                s.username?.let(b::setUsername); s.credential?.let(b::setPassword)
                b.createIceServer()
            }
        else listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // The factory is shared by all clients and initialized only on first use.
        val factory = factory(appContext)
        val pc = factory.createPeerConnection(config, peerObserver)
        // If no peer connection can be created, finish releases the audio and socket that start
        // already took.
        if (pc == null) { finish("Не удалось создать соединение"); return }
        peerConnection = pc
        audioSource = factory.createAudioSource(MediaConstraints())
        audioTrack = factory.createAudioTrack("pg19audio", audioSource)
        pc.addTrack(audioTrack, listOf("pg19"))
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        }
        // offer → setLocalDescription → ICE wait → INVITE. Each step runs on the main thread
        // through sdpObserver.
        pc.createOffer(sdpObserver(
            onCreated = { offer ->
                pc.setLocalDescription(
                    sdpObserver(
                        onSet = { waitIceAndInvite(pc, offer, 30) },
                        onError = { finish("Не удалось подготовить звук") },
                    ),
                    offer,
                )
            },
            onError = { finish("Не удалось подготовить звук") },
        ), constraints)
    }

    /** Ждём завершения сбора ICE-кандидатов (до attempts попыток по 100 мс), SDP берём из local description. */
    private fun waitIceAndInvite(pc: PeerConnection, offer: SessionDescription, attempts: Int) {
        // Stops polling once finish has nulled peerConnection or it has been replaced.
        if (peerConnection !== pc) return
        // With 30 attempts of 100 ms, the INVITE goes out after about 3 s at most, with whatever
        // candidates were gathered by then.
        if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE || attempts <= 0) {
            // onIceCandidate ignores candidates, so they reach the far end only inside this SDP
            // text.
            localSdp = pc.localDescription?.description ?: offer.description
            sendInvite(null)
        } else {
            handler.postDelayed({ waitIceAndInvite(pc, offer, attempts - 1) }, 100)
        }
    }

    private val peerObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            if (newState == PeerConnection.IceConnectionState.FAILED) {
                // Once ICE has failed the media cannot flow, so the dialog is closed with BYE. This
                // runs on a WebRTC thread, so it is posted to the main looper like the SDP callbacks.
                handler.post { sendBye(); finish("Медиа не установлено (ICE)") }
            }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidate(c: IceCandidate?) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
        override fun onAddStream(s: MediaStream?) {}
        override fun onRemoveStream(s: MediaStream?) {}
        override fun onDataChannel(d: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {}
    }

    /**
     * Every callback is posted to the main looper. onCreated and onSet are optional, and the error
     * text is passed to onError.
     */
    private fun sdpObserver(
        onCreated: ((SessionDescription) -> Unit)? = null,
        onSet: (() -> Unit)? = null,
        onError: (String) -> Unit,
    ) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) { handler.post { onCreated?.invoke(sdp) } }
        override fun onSetSuccess() { handler.post { onSet?.invoke() } }
        override fun onCreateFailure(error: String) { handler.post { onError(error) } }
        override fun onSetFailure(error: String) { handler.post { onError(error) } }
    }

    // --- аудио / фокус ---

    private fun acquireAudio() {
        // The communication mode and the transient focus are undone in releaseAudio. The result of
        // the focus request is not checked.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs).build()
        audioManager.requestAudioFocus(req)
        focusRequest = req
        // On Android 12 and later, audio is routed to the built-in speaker when it is listed.
        // Otherwise routing stays unchanged, and older versions turn on the speakerphone flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let { audioManager.setCommunicationDevice(it) }
        } else {
            @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = true
        }
    }

    private fun releaseAudio() {
        // Reverses acquireAudio: clears the routing, abandons focus, then restores normal mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
        else { @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = false }
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    companion object {
        /**
         * One OkHttp client is shared by all calls. Pings every 10 s keep the socket busy, and a
         * missed pong fails it through onFailure.
         */
        private val http: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .pingInterval(10, TimeUnit.SECONDS)
                .build()
        }

        @Volatile private var factory: PeerConnectionFactory? = null
        private fun factory(context: Context): PeerConnectionFactory =
            factory ?: synchronized(this) {
                factory ?: run {
                    // Initialized with the context from the first call, which is an application
                    // context.
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context)
                            .createInitializationOptions(),
                    )
                    PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
                }
            }

        /**
         * A UUID without dashes gives 32 hex characters, and the first len are kept, 12 by
         * default.
         */
        private fun shortToken(len: Int = 12): String =
            UUID.randomUUID().toString().replace("-", "").take(len)
    }
}
