/*
 * Stand-in for WebRTC (org.webrtc, libwebrtc): no served build of it runs on a desktop JVM, as the
 * AAR holds Android-only native code. It has only the members SipClient calls, plus libwebrtc's
 * AudioTrack.enabled(), which the tests read. It writes an audio offer SDP from the constraints it
 * gets, reports ICE gathering complete with one host candidate, accepts an SDP answer, and calls
 * the observers on its own thread, as libwebrtc does. No audio.
 */
package org.webrtc

import android.content.Context
import java.util.concurrent.Executors

/** libwebrtc's signalling thread: every observer callback runs here. */
private val signalling = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signalling").apply { isDaemon = true } }

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * The configuration is ignored, ICE servers and SDP semantics included, and a connection is
     * always returned, never null.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    companion object {
        // Does nothing here, whereas libwebrtc's initialize loads and sets up its native library.
        fun initialize(options: InitializationOptions) {}
        fun builder() = Builder()
    }
}

class AudioSource internal constructor() {
    fun dispose() {}
}

class AudioTrack internal constructor(val id: String) {
    private var on = true

    fun enabled() = on

    /**
     * Only flips a flag and always returns true.
     */
    fun setEnabled(enable: Boolean): Boolean { on = enable; return true }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object {
            fun builder(uri: String) = Builder(listOf(uri))
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
        fun onConnectionChange(newState: PeerConnectionState?)
    }

    private val tracks = mutableListOf<AudioTrack>()
    @Volatile private var gathering = IceGatheringState.NEW
    @Volatile var localDescription: SessionDescription? = null
        private set
    @Volatile private var closed = false

    fun iceGatheringState() = gathering

    fun addTrack(track: AudioTrack?, streamIds: List<String>) { track?.let(tracks::add) }

    /** One audio m-line: sending when a track is added, receiving when OfferToReceiveAudio is true. */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = signalling.execute {
        fun wants(key: String) = constraints.mandatory.any { it.key == key && it.value == "true" }
        val send = tracks.isNotEmpty()
        val recv = wants("OfferToReceiveAudio")
        val dir = if (send && recv) "sendrecv" else if (send) "sendonly" else if (recv) "recvonly" else "inactive"
        // Unlike libwebrtc's offers, this one has a fixed port, payload type 111 only, and no
        // ice-ufrag, ice-pwd, fingerprint or setup lines; onCreateFailure is never called, even
        // after close.
        val sdp = buildString {
            append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=$dir\r\n")
            append("a=rtpmap:111 opus/48000/2\r\n")
            if (wants("OfferToReceiveVideo")) append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=recvonly\r\na=rtpmap:96 VP8/90000\r\n")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /** Takes the offer and gathers its one host candidate: gathering is complete when this reports success. */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = signalling.execute {
        if (closed) return@execute observer.onSetFailure("closed")
        this.observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER)
        gathering = IceGatheringState.GATHERING
        this.observer.onIceGatheringChange(gathering)
        // A single fixed host candidate is reported at once without probing any network, and the
        // description's type is not checked.
        val candidate = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"
        this.observer.onIceCandidate(IceCandidate("0", 0, candidate))
        localDescription = SessionDescription(sdp.type, sdp.description + "a=$candidate\r\na=end-of-candidates\r\n")
        gathering = IceGatheringState.COMPLETE
        this.observer.onIceGatheringChange(gathering)
        observer.onSetSuccess()
    }

    /** Accepts an SDP answer to our offer; anything else fails as libwebrtc's parser would. */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = signalling.execute {
        val ok = !closed && localDescription != null && sdp.type == SessionDescription.Type.ANSWER &&
            sdp.description.startsWith("v=0") && sdp.description.contains("\nm=audio ")
        if (!ok) return@execute observer.onSetFailure("Failed to set remote answer sdp")
        observer.onSetSuccess()
        this.observer.onSignalingChange(SignalingState.STABLE)
        // Connection is reported straight away, with none of the ICE checks or DTLS handshake that
        // libwebrtc runs first.
        this.observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        this.observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    fun close() { closed = true }

    fun dispose() { close(); tracks.clear() }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = mutableListOf<KeyValuePair>()
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)
class MediaStream
class DataChannel
class RtpReceiver
