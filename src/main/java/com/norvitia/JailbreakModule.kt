/*
 * Exposes one React Native method that resolves a promise with whether the RootBeer library judges
 * the device rooted.
 */
package com.norvitia

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.scottyab.rootbeer.RootBeer

class JailbreakModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    val rootBeer = RootBeer(reactContext)

    /**
     * JavaScript finds this module under the name Jailbreak.
     */
    override fun getName() = "Jailbreak"

    @ReactMethod
    fun check(promise: Promise) {
        // Only resolve is called here, with true or false, never reject.
        if (rootBeer.isRooted) {
           promise.resolve(true)
        } else {
            promise.resolve(false)
        }
    }
}
