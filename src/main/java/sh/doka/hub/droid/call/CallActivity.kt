/*
 * Shows the incoming-call screen from the intent's payload, waking the device and appearing over
 * the lock screen. The Compose CallScreen drives the call. It asks to answer through
 * answerWithMic, which waits for microphone permission before starting. It also reports the voice
 * client it started, so onDestroy can hang it up.
 */
package sh.doka.hub.droid.call

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts

import sh.doka.hub.droid.ui.HubTheme

/**
 * Incoming call screen. Shown over the lock screen and as the call
 * notification's full-screen intent.
 */
class CallActivity : ComponentActivity() {

    private var voice: SipClient? = null
    /**
     * Holds the start action while the permission dialog is open; the result callback runs it only
     * if granted and clears it either way.
     */
    private var pendingAnswer: (() -> Unit)? = null

    private val micPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) pendingAnswer?.invoke()
        pendingAnswer = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Without a parseable payload there is nothing to show, so the activity closes before any
        // window flags or content are set.
        val payload = DomofonCallPayload.from(intent.extras) ?: run { finish(); return }

        // API 27 added per-activity lock-screen and screen-on methods; older versions use the
        // deprecated window flags for the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            HubTheme {
                CallScreen(
                    payload = payload,
                    autoAnswer = intent.getBooleanExtra(EXTRA_ANSWER, false),
                    onAnswer = ::answerWithMic,
                    onVoiceStarted = { voice = it },
                    onClose = { finish() },
                )
            }
        }
    }

    /** Runs [start] once microphone permission is granted (requests it if needed). */
    private fun answerWithMic(start: () -> Unit) {
        val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) start()
        else {
            pendingAnswer = start
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onDestroy() {
        voice?.hangup() // never leave a call connected past the screen
        voice = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ANSWER = "answer"
    }
}
