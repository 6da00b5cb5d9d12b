/*
 * Hosts the React Native app in an Android activity, which hands its lifecycle to a delegate that
 * loads the JavaScript component named by getMainComponentName, so that string must match the name
 * registered in JavaScript.
 */
package com.evdanor

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * The delegate reads mainComponentName and the Fabric flag when it is created, so a change to
 * either takes effect only for newly created activities.
 */
class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "Test_Project"

  /**
   * Returns the instance of the [ReactActivityDelegate]. Whether the new renderer (Fabric) is
   * used follows the new-architecture entry point setting.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
