/*
 * Exposes a React Native module named "Ota" that reports the JavaScript bundle location, hashes a
 * bundle archive, and reloads or exits the app. The companion builds fixed paths under the app's
 * files directory, and `init` sets a process-wide flag that JavaScript reads through
 * `isConfigured`. `restart` clears any stored lifecycle listener, then posts a React context
 * recreation to the main looper, falling back to recreating the activity if that throws.
 */
package com.lorvenor

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class OtaModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        var isConfigured = false
        /**
         * Sets the shared flag and returns the unpacked bundle path, so a host can mark
         * configuration and get the path in one call.
         */
        fun init(context: Context): String {
            isConfigured = true;
            return getBundlePath(context)
        }

        fun getBundleArchive(context: Context): String {
            return context.filesDir.absolutePath + "/Bundle.zip"
        }

        fun getBundlePath(context: Context): String {
            return context.filesDir.absolutePath + "/Bundle/index.android.js";
        }
    }

    override fun getName(): String {
        return "Ota"
    }

    private var mLifecycleEventListener: LifecycleEventListener? = null;

    fun getReactInstanceManager(): ReactInstanceManager? {
        // Yields null when no activity is attached; the cast throws if the application is not a
        // `ReactApplication`, which `loadBundle` catches and handles with the legacy path.
        return currentActivity?.run {
            (application as ReactApplication).reactNativeHost.reactInstanceManager
        }
    }

    private fun clearLifecycleEventListener() {
        if (mLifecycleEventListener != null) {
            reactApplicationContext.removeLifecycleEventListener(mLifecycleEventListener!!);
            mLifecycleEventListener = null;
        }
    }

    private fun loadBundleLegacy() {
        val currentActivity = currentActivity ?: return

        currentActivity.runOnUiThread {
            currentActivity.recreate()
        }
    }

    private fun loadBundle() {
        clearLifecycleEventListener();
        try {
            // Force a reload of the application on the UI thread; fall back to
            // recreating the activity if that fails.

            val instanceManager = getReactInstanceManager() ?: return

            Handler(Looper.getMainLooper()).post {
                try {
                    instanceManager.recreateReactContextInBackground()
                } catch (t: Throwable) {
                    this.loadBundleLegacy()
                }
            }
        } catch (t: Throwable) {
            // Catches failures raised before the post, such as the cast in
            // `getReactInstanceManager`; the inner catch covers failures inside the posted task.
            this.loadBundleLegacy()
        }
    }

    fun printableHexString(data: ByteArray): String {
        val builder = StringBuilder()
        for (byte in data) {
            // Masking gives the unsigned value, so byte -1 becomes "ff", and padding turns 0x0a's
            // "a" into "0a".
            var part = Integer.toHexString(0xff and byte.toInt())
            while (part.length < 2) {
                part = "0$part"
            }
            builder.append(part)
        }
        return builder.toString()
    }

    private fun sha1(file: String?): String {
        return try {
            val filePath =
                file ?: getBundleArchive(reactApplicationContext)
            val digest = MessageDigest.getInstance("SHA-1")
            val hash = digest.digest(FileInputStream(File(filePath)).use { it.readBytes() })
            printableHexString(hash)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    @ReactMethod
    fun getBundleUrl(p: Promise) {
        // With no current activity the app's own flags are read.
        val context = currentActivity ?: reactApplicationContext

        // Debuggable builds report the development source URL.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            p.resolve(reactApplicationContext.sourceURL)
        } else {
            p.resolve(getBundlePath(reactApplicationContext))
        }
    }

    @ReactMethod
    fun restart(p: Promise) {
        loadBundle()
        // Resolves at once, before the posted reload has run.
        p.resolve("SUCCESS")
    }

    @ReactMethod
    fun getBundleHash(file: String?, p: Promise) {
        p.resolve(sha1(file))
    }

    @ReactMethod
    fun isConfigured(p: Promise) {
        p.resolve(isConfigured)
    }

    @ReactMethod
    fun close(p: Promise) {
        val activity = currentActivity ?: return
        // Finishes every activity in the task, then ends the process.
        activity.finishAffinity()
        System.exit(0)
    }
}
