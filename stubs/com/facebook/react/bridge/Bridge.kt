// Stand-in for React Native's bridge: only what this app calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.ReactPackage

interface NativeModule {
    fun getName(): String
}

interface LifecycleEventListener

fun interface Promise {
    fun resolve(value: Any?)
}

annotation class ReactMethod

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity get() = reactApplicationContext.currentActivity
}

class ReactApplicationContext(base: Context, val sourceURL: String, packages: List<ReactPackage>) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    private val nativeModules = packages.flatMap { it.createNativeModules(this) }.associateBy { it.getName() }

    fun getNativeModule(name: String) = nativeModules[name]

    /**
     * Ignores the listener in this stub, unlike React Native, which stops notifying it.
     */
    fun removeLifecycleEventListener(listener: LifecycleEventListener) {}
}
