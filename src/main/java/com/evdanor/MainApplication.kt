/*
 * The application that Android creates from the manifest; it hands the React Native host the
 * native package whose modules JavaScript calls.
 */
package com.evdanor

import android.app.Application
import com.cyvevio.overlay.PlannerOverlayPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

  private val host = object : ReactNativeHost() {
    override fun getPackages(): List<ReactPackage> = listOf(PlannerOverlayPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
