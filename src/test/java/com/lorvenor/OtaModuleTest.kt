/*
 * Launches the app under Robolectric and checks the OtaModule the bridge exposes; ota() works only
 * after launch has created an activity, since creating it builds the React context.
 */
package com.lorvenor

import android.app.Activity
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import java.io.*
import java.security.Permission
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val abc = "a9993e364706816aba3e25717850c26c9cd0d89d"

    /** The manifest's launcher activity, started as Android starts it. */
    private fun launch() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.let {
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it)
    }

    /** The module that React Native's bridge finds under "Ota". */
    private fun ota() = (app as ReactApplication).reactNativeHost.reactInstanceManager
        .currentReactContext!!.getNativeModule("Ota") as OtaModule

    /**
     * Returns what the method passed to resolve, or null if it resolved nothing before returning.
     */
    private fun call(method: (Promise) -> Unit): Any? {
        var result: Any? = null
        method { result = it }
        return result
    }

    /**
     * Always writes the same text, so every file it makes hashes to abc.
     */
    private fun write(name: String) = File(app.filesDir, name).apply { parentFile!!.mkdirs(); writeText("abc") }

    @Test
    fun start() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // The stub activity prints its bundle; finally restores System.out even if setup fails.
        System.setOut(PrintStream(out, true))
        try { launch().setup() } finally { System.setOut(stdout) }
        print(out)
        assertEquals("Running \"obveTia\" from assets://index.android.bundle\n", "$out")
    }

    @Test
    fun startRunsTheDownloadedBundle() {
        // The file must exist before launch, since that is when the host picks its bundle path.
        val bundle = write("Bundle/index.android.js")
        launch().setup()
        assertEquals(bundle.path, ota().reactApplicationContext.sourceURL)
    }

    @Test
    fun getBundleUrl() {
        val activity = launch().create()
        assertEquals(OtaModule.getBundlePath(app), call(ota()::getBundleUrl))
        val info = activity.start().resume().get().applicationInfo
        // Once marked debuggable, the module reports the asset URL instead of the downloaded path.
        info.flags = info.flags or FLAG_DEBUGGABLE
        assertEquals("assets://index.android.bundle", call(ota()::getBundleUrl))
    }

    @Test
    fun getBundleHash() {
        launch().setup()
        assertEquals(abc, call { ota().getBundleHash(write("a.js").path, it) })
        // A null path is expected to hash Bundle.zip; a missing file gives an empty string.
        write("Bundle.zip")
        assertEquals(abc, call { ota().getBundleHash(null, it) })
        assertEquals("", call { ota().getBundleHash("missing.js", it) })
    }

    @Test
    fun isConfigured() {
        // Cleared first, so true afterwards shows that launching sets it.
        OtaModule.isConfigured = false
        launch().setup()
        assertEquals(true, call(ota()::isConfigured))
    }

    @Test
    fun restart() {
        launch().setup()
        val before = ota()
        assertEquals("SUCCESS", call(before::restart))
        assertSame(before, ota())
        // restart resolves at once; the new module appears only after the main looper runs its
        // queued work.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(before, ota())
    }

    @Test
    fun close() {
        val activity = launch().setup().get()
        // Turns exit into an exception carrying the status; finally removes it so later tests run
        // normally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertEquals("exit 0", assertThrows(SecurityException::class.java) { call(ota()::close) }.message)
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeDoesNothingWithoutAnActivity() {
        // Without resume there is no activity, so close must simply not throw.
        launch().create()
        call(ota()::close)
    }
}
