package sh.doka.hub.droid.call

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import sh.doka.hub.droid.DomofonObjectDto
import sh.doka.hub.droid.hubApp
import sh.doka.hub.droid.resolveApiUrl
import sh.doka.hub.droid.ui.GradBrand
import sh.doka.hub.droid.ui.PgOrange
import sh.doka.hub.droid.ui.PgPink
import sh.doka.hub.droid.ui.ShellIcons
import sh.doka.hub.droid.ui.onestLine

private val CallBg = Color(0xFF0B0D13)
private val CamBg = Color(0xFF14161C)
private val ScrimDark = Color(0xFF080A10)
private val DeclineRed = Color(0xFFE5484D)
private val MotifGreen = Color(0xFF2BC463)

private const val RING_TICK_MS = 1000L

/**
 * Full-screen doorbell call: the live panel camera on top, the call status
 * and the controls (open door, mic mute, answer/decline) below.
 */
@Composable
fun CallScreen(
    payload: DomofonCallPayload,
    autoAnswer: Boolean,
    onAnswer: (onAnswered: () -> Unit) -> Unit,
    onVoiceStarted: (SipClient) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The voice client only exists once the call is answered.
    var sip by remember { mutableStateOf<SipClient?>(null) }
    val fallbackState = remember { MutableStateFlow<SipClient.State>(SipClient.State.Idle) }
    // Before answering there is no client flow, so the remembered idle flow keeps the collection
    // stable. Once `sip` is set, the collection switches to the client's own state.
    val state by (sip?.state ?: fallbackState).collectAsStateWithLifecycle(SipClient.State.Idle)

    var muted by remember { mutableStateOf(false) }
    var doorOpened by remember { mutableStateOf(false) }
    var openingDoor by remember { mutableStateOf(false) }
    var doorError by remember { mutableStateOf(false) }
    var noVoicePath by remember { mutableStateOf(false) }
    // Seconds spent ringing — drives the «вызов · m:ss» line and the timeout.
    var ringSeconds by remember { mutableIntStateOf(0) }

    // The camera lives on the domofon object, not the call push — resolve it
    // once: prefer an exact `objectId` match, then fall back to any object
    // sharing the part of the id before `_`.
    var camObject by remember { mutableStateOf<DomofonObjectDto?>(null) }
    LaunchedEffect(payload.objectId) {
        // Any failure leaves `camObject` null: no stream, and only the push's poster frame.
        runCatching {
            val objects = context.hubApp.api.domofonObjects().items
            camObject = objects.firstOrNull { it.id == payload.objectId }
                ?: objects.firstOrNull { it.id.startsWith("${payload.objectId.substringBefore("_")}_") }
        }
        // Failures are ignored — the camera panel just stays without a stream.
    }

    // Count the ringing seconds until answered or the door is opened; close
    // the screen once the timeout elapses.
    LaunchedEffect(sip != null, doorOpened) {
        if (sip != null || doorOpened) return@LaunchedEffect // answered / door already open — stop ringing
        // Runs 40 one-second ticks (40 × 1000 < 40 000 until the count reaches 40). `ringSeconds`
        // is remembered outside the effect, so a restarted effect carries on from the count so far
        // instead of starting again.
        while (ringSeconds * RING_TICK_MS < CALL_RING_TIMEOUT_MS) {
            delay(RING_TICK_MS)
            ringSeconds += 1
        }
        onClose()
    }
    // React to the push being declined from the system notification shade.
    LaunchedEffect(Unit) {
        CallEvents.declined.collect(CloseOnEmit(onClose))
    }

    fun answerCall() {
        // Ignores taps once a client exists, e.g. an auto-answer followed by a manual tap.
        if (sip != null) return
        val voice = payload.sip
        // Missing or invalid credentials only show the no-voice line. The ringing controls stay,
        // so the door can still be opened.
        if (voice == null || !voice.isValid) {
            noVoicePath = true
            return
        }
        // The client is created only when `onAnswer` calls back. `sip` is set before `start()`, so
        // the UI is already collecting the client's state when it begins.
        onAnswer {
            // Off the shade now — we're on the call.
            CallNotification.dismiss(context)
            val client = SipClient(voice, context)
            sip = client
            onVoiceStarted(client)
            client.start()
        }
    }

    fun openDoor() {
        // One request at a time, and none after success. A failed attempt clears `doorError` here
        // and can be retried.
        if (openingDoor || doorOpened) return
        openingDoor = true
        doorError = false
        scope.launch {
            try {
                // Uses the resolved object id. While the lookup is pending or has failed, the id
                // from the push is used.
                val objectId = camObject?.id ?: payload.objectId
                context.hubApp.api.domofonOpen(objectId)
                doorOpened = true
                CallNotification.dismiss(context)
                // With no voice call to stay on, close the screen after a
                // short confirmation.
                if (sip == null) {
                    delay(2200) // brief *«дверь открыта»* confirmation first
                    onClose()
                }
            } catch (_: Exception) {
                // `openingDoor` is reset in `finally` on both paths, so the button becomes usable
                // again after an error.
                doorError = true
            } finally {
                openingDoor = false
            }
        }
    }

    fun declineCall() {
        // Dismiss the ringing notification before closing.
        CallNotification.dismiss(context)
        // Hangs up only when answered. Before that there is no client and this just closes.
        sip?.hangup()
        onClose()
    }

    LaunchedEffect(Unit) {
        // Runs once, on the first composition only.
        if (autoAnswer) answerCall()
    }

    Column(Modifier.fillMaxSize().background(CallBg)) {
        // Top — the live panel stream, full bleed.
        CallCamera(payload = payload, camObject = camObject, modifier = Modifier.fillMaxWidth().weight(1f))

        // Passes null until a client exists, so the ringing timer shows instead of the idle
        // fallback state.
        CallInfo(payload = payload, sipState = sip?.let { state }, ringSeconds = ringSeconds,
            doorOpened = doorOpened, doorError = doorError, noVoicePath = noVoicePath)

        // Bottom — controls.
        CallActions(
            hasVoice = sip != null, sipState = state, muted = muted, doorOpened = doorOpened,
            openingDoor = openingDoor,
            onDecline = ::declineCall, onOpenDoor = ::openDoor, onAnswer = ::answerCall,
            onToggleMute = { muted = !muted; sip?.setMuted(muted) },
        )
    }
}

@Composable
private fun CallCamera(payload: DomofonCallPayload, camObject: DomofonObjectDto?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val streamUrl = resolveApiUrl(camObject?.streamUrl)
    val streamLive = remember { mutableStateOf(false) }

    Box(
        modifier
            .clip(RoundedCornerShape(bottomStart = 26.dp, bottomEnd = 26.dp))
            .background(CamBg),
    ) {
        // Poster frame until the stream is live. Prefer the push's own
        // snapshot, fall back to the object's.
        val poster = resolveApiUrl(payload.frameUrl) ?: resolveApiUrl(camObject?.frameUrl)
        // The poster hides after the player reports its first rendered frame. Until then, or with
        // no stream, it stays.
        if (poster != null && !streamLive.value) {
            AsyncImage(
                model = poster,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }

        if (streamUrl != null) {
            // Muted player: the camera feed is shown as video only.
            val player = remember(streamUrl) {
                // Rebuilt only when the stream URL changes. Volume 0 keeps the audio side silent,
                // since the camera feed is video only.
                ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(streamUrl))
                    volume = 0f
                    prepare()
                    playWhenReady = true
                }
            }
            DisposableEffect(player) {
                val listener = StreamReadyListener(streamLive)
                player.addListener(listener)
                // The listener is removed and the player released when the player changes or the
                // panel leaves composition, so a stale listener cannot flip `streamLive`.
                CallPlayerDisposable(player, listener)
            }
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        this.player = player
                        useController = false
                        // ZOOM fills the rounded panel and crops the frame rather than
                        // letterboxing it.
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Legibility scrims over the frame.
        Box(
            Modifier.fillMaxWidth().height(96.dp).align(Alignment.TopCenter)
                .background(Brush.verticalGradient(listOf(ScrimDark.copy(alpha = 0.62f), Color.Transparent))),
        )
        Box(
            Modifier.fillMaxWidth().height(86.dp).align(Alignment.BottomCenter)
                .background(Brush.verticalGradient(listOf(Color.Transparent, ScrimDark.copy(alpha = 0.66f)))),
        )

        Row(
            Modifier.statusBarsPadding().fillMaxWidth().padding(horizontal = 15.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RingBadge()
            Spacer(Modifier.weight(1f))
            Text(camObject?.name ?: "Домофон", color = Color.White.copy(alpha = 0.92f),
                fontWeight = FontWeight.Bold, style = onestLine(13.sp))
        }
    }
}

/** The pulsing orange «звонок» dot. */
@Composable
private fun RingBadge() {
    val pulse = rememberInfiniteTransition(label = "ring")
    // The scale goes from 1 to 1.9 every 1400 ms and then jumps back. The alpha is 2 − scale,
    // clamped to 0.3–1: 1.0 at the start, 0.5 at 1.5, and 0.3 from 1.7 on.
    val scale by pulse.animateFloat(
        initialValue = 1f, targetValue = 1.9f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "ringDot",
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(8.dp).scale(scale)
                .background(PgOrange.copy(alpha = (2f - scale).coerceIn(0.3f, 1f)), CircleShape),
        )
        Spacer(Modifier.width(8.dp))
        Text("звонок", color = PgOrange, fontWeight = FontWeight.Bold, style = onestLine(13.sp))
    }
}

@Composable
private fun CallInfo(payload: DomofonCallPayload, sipState: SipClient.State?, ringSeconds: Int, doorOpened: Boolean, doorError: Boolean, noVoicePath: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 26.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Звонок в домофон", color = Color.White, fontWeight = FontWeight.ExtraBold,
            style = onestLine(24.sp).copy(letterSpacing = (-0.02).em))
        payload.addressLabel?.let {
            Spacer(Modifier.height(5.dp))
            Text(it, color = Color.White.copy(alpha = 0.6f), fontWeight = FontWeight.Bold, style = onestLine(15.sp))
        }
        Spacer(Modifier.height(10.dp))

        // The order sets priority. A door error beats everything, and an active call beats "door
        // opened". The ringing text is the fallback, e.g. 75 seconds shows as "1:15".
        val (line, color) = when {
            doorError -> "не удалось открыть — попробуйте ещё раз" to DeclineRed
            sipState is SipClient.State.Active -> "разговор идёт" to MotifGreen
            doorOpened -> "дверь открыта" to MotifGreen
            noVoicePath -> "голос для этой квартиры ещё не подключён" to Color.White.copy(alpha = 0.6f)
            sipState is SipClient.State.Ended ->
                (sipState.reason ?: "звонок завершён") to Color.White.copy(alpha = 0.6f)
            sipState != null -> "подключаем разговор…" to Color.White.copy(alpha = 0.6f)
            else -> "вызов · ${ringSeconds / 60}:${"%02d".format(ringSeconds % 60)}" to PgOrange
        }
        Text(line, color = color, fontWeight = FontWeight.Bold, style = onestLine(13.sp))
    }
}

@Composable
private fun CallActions(
    hasVoice: Boolean,
    sipState: SipClient.State?,
    muted: Boolean,
    doorOpened: Boolean,
    openingDoor: Boolean,
    onDecline: () -> Unit,
    onOpenDoor: () -> Unit,
    onAnswer: () -> Unit,
    onToggleMute: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Before answering this slot is decline; on the call it becomes the
        // mic toggle, enabled only while the call is active.
        if (hasVoice) {
            CallAction(
                label = if (muted) "включить звук" else "микрофон",
                icon = if (muted) ShellIcons.MicOff else ShellIcons.Mic,
                bg = Color.White.copy(alpha = if (muted) 0.35f else 0.20f),
                onClick = onToggleMute,
                enabled = sipState is SipClient.State.Active,
            )
        } else {
            CallAction(label = "отклонить", icon = ShellIcons.PhoneDown, bg = DeclineRed, onClick = onDecline)
        }

        Spacer(Modifier.width(30.dp))

        // The center "open door" button is available regardless of the
        // voice state.
        CallAction(
            label = when {
                doorOpened -> "дверь открыта"
                openingDoor -> "открываем…"
                else -> "открыть дверь"
            },
            icon = if (doorOpened) ShellIcons.check else ShellIcons.Key,
            bg = null,
            onClick = onOpenDoor,
            fillColor = if (doorOpened) MotifGreen else null,
            size = 78.dp,
            iconSize = 30.dp,
        )

        Spacer(Modifier.width(30.dp))

        if (hasVoice) {
            // After the call ends, the same handler just closes the screen. Only the caption
            // changes.
            CallAction(
                label = if (sipState is SipClient.State.Ended) "закрыть" else "завершить",
                icon = ShellIcons.PhoneDown,
                bg = DeclineRed,
                onClick = onDecline,
            )
        } else {
            CallAction(label = "ответить", icon = ShellIcons.Phone, bg = MotifGreen, onClick = onAnswer)
        }
    }
}

/**
 * One call-screen control: a styled circle plus a small caption underneath.
 * `bg` set → flat solid color, null → the brand gradient with a pink shadow.
 * `fillColor` overrides either for a one-off state color (door opened → green).
 */
@Composable
private fun CallAction(
    label: String,
    icon: ImageVector,
    bg: Color?,
    onClick: () -> Unit,
    fillColor: Color? = null,
    size: androidx.compose.ui.unit.Dp = 62.dp,
    iconSize: androidx.compose.ui.unit.Dp = 26.dp,
    enabled: Boolean = true,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(90.dp)) {
        Box(
            modifier = Modifier
                .size(size)
                .then(
                    // Pink glow only on the gradient button.
                    if (bg == null && fillColor == null) Modifier.shadow(14.dp, CircleShape, ambientColor = PgPink, spotColor = PgPink)
                    else Modifier,
                )
                .clip(CircleShape)
                .then(
                    when {
                        // `fillColor` wins over `bg`, and the gradient is used only when both are
                        // null.
                        fillColor != null -> Modifier.background(fillColor)
                        bg != null -> Modifier.background(bg)
                        else -> Modifier.background(GradBrand)
                    },
                )
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, label, Modifier.size(iconSize), tint = Color.White)
        }
        Spacer(Modifier.height(10.dp))
        Text(label, color = Color.White.copy(alpha = 0.72f), fontWeight = FontWeight.Bold, style = onestLine(13.sp))
    }
}
