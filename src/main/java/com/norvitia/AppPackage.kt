/*
 * Hands the React host three native modules, all built on the context it passes in.
 */
package com.norvitia

import android.app.Application
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import no.zaldedex.ivecto.androidclient.mazemap.positionprovider.alrirex.AlriRexImplementation
import no.zaldedex.ivecto.androidclient.mazemap.positionprovider.pelvevik.PelveVikModule

/**
 * The app's native modules, as the React Native host asks for them.
 */
class AppPackage : ReactPackage {

    /**
     * PelveVikModule also takes the Application, cast from the context's application context; the
     * cast throws if that is not an Application.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        JailbreakModule(reactContext),
        AlriRexImplementation(reactContext),
        PelveVikModule(reactContext, reactContext.applicationContext as Application)
    )
}
