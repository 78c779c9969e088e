// Stand-in for React Native: only what this app calls.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(private val application: Application) {
    val reactInstanceManager by lazy {
        val bundle = getJSBundleFile() ?: "assets://index.android.bundle"
        ReactInstanceManager { ReactApplicationContext(application, bundle, getPackages()) }
    }

    protected abstract fun getPackages(): List<ReactPackage>

    protected open fun getJSBundleFile(): String? = null
}

class ReactInstanceManager(private val load: () -> ReactApplicationContext) {
    var currentReactContext: ReactApplicationContext? = null

    /**
     * This stub builds the new context at once on the calling thread, unlike React Native, which
     * builds it in the background and sets it later.
     */
    fun recreateReactContextInBackground() {
        val activity = currentReactContext?.currentActivity
        currentReactContext = load().also { it.currentActivity = activity }
    }

    fun onHostResume(activity: Activity?) {
        currentReactContext!!.currentActivity = activity
    }

    fun onHostDestroy() = onHostResume(null)
}

abstract class ReactActivity : Activity() {
    protected abstract fun getMainComponentName(): String

    private val manager get() = (application as ReactApplication).reactNativeHost.reactInstanceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (manager.currentReactContext == null) manager.recreateReactContextInBackground()
        println("Running \"${getMainComponentName()}\" from ${manager.currentReactContext!!.sourceURL}")
    }

    override fun onResume() {
        super.onResume()
        manager.onHostResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        manager.onHostDestroy()
    }
}
