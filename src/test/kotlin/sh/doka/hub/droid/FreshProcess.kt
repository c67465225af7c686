/*
 * FreshProcess: a Robolectric plugin (test set-up, not app code), registered in
 * src/test/resources/META-INF/services. Each test starts as a new process does on a device: the
 * manifest's content providers (FirebaseInitProvider, androidx.startup's InitializationProvider)
 * run before HubApp.onCreate, and the process-wide singletons they fill start empty.
 */
package sh.doka.hub.droid

import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import com.google.firebase.FirebaseApp
import javax.inject.Inject
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.TestEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.inject.Injector

class FreshProcess @Inject constructor(private val injector: Injector) : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        (injector.getInstance(TestEnvironment::class.java) as AndroidTestEnvironment).setInstallContentProviders(true)
        FirebaseApp.clearInstancesForTest()
        set(AppInitializer::class.java, null, "sInstance" to null)
        val owner = ProcessLifecycleOwner.get()
        set(
            ProcessLifecycleOwner::class.java, owner, "registry" to LifecycleRegistry(owner),
            "startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true,
        )
    }

    private fun set(type: Class<*>, target: Any?, vararg values: Pair<String, Any?>) =
        values.forEach { (name, value) -> type.getDeclaredField(name).apply { isAccessible = true }.set(target, value) }
}
