/*
 * Gives the bridge a single native module, an OtaModule built on the React context the bridge
 * passes in.
 */
package com.lorvenor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class OtaPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(OtaModule(reactContext))
}
