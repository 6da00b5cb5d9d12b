/*
 * Stand-in for React Native's host (see README): a native view type; there is no renderer here.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager { }
