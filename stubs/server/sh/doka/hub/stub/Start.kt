/*
 * Start: the launcher behind the start command (not a test). It starts HubStub, points the app at
 * it, runs MainActivity under Robolectric, waits until the Splash screen shows the copy the stub
 * serves, prints the texts on screen and writes a PNG screenshot. The splash title to serve may be
 * given as the first argument or in START_TITLE.
 */
package sh.doka.hub.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import sh.doka.hub.droid.MainActivity
import sh.doka.hub.droid.apiBase
import sh.doka.hub.droid.apkBase

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        (args.firstOrNull() ?: System.getenv("START_TITLE"))?.let { System.setProperty("start.title", it) }
        val result = JUnitCore.runClasses(SplashRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** Runs inside Robolectric's sandbox, so the stub is started here too. */
    @RunWith(RobolectricTestRunner::class)
    @Config(sdk = [35], qualifiers = "w411dp-h891dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class SplashRun {
        @Test
        fun splash() {
            val hub = HubStub().start()
            System.getProperty("start.title")?.takeIf { it.isNotBlank() }?.let { hub.splashTitle = it }
            println("hub stub: ${hub.apiBase}")
            apiBase = hub.apiBase
            apkBase = hub.apkBase
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            fun texts(): List<String> {
                val owner = ((content.getChildAt(0) as ComposeView).getChildAt(0) as ViewRootForTest).semanticsOwner
                val out = mutableListOf<String>()
                fun walk(node: SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
                    node.config.getOrNull(SemanticsProperties.Text)?.let { out += it.joinToString("") { s -> s.text } }
                    node.children.forEach(::walk)
                }
                walk(owner.unmergedRootSemanticsNode)
                return out
            }
            // The splash request runs on an IO thread; the main looper is pumped until its answer shows.
            val deadline = System.currentTimeMillis() + 15_000
            while (hub.splashTitle !in texts() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            println("texts on screen:")
            texts().forEach { println("  $it") }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/start-splash.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $png")
            hub.stop()
            check(hub.splashTitle in texts()) { "the splash title from the stub did not show" }
        }
    }
}
