/*
 * Declares how an EGL config is picked for a given display.
 */
package com.jalteren.liquidlight.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

interface EglConfigChooser
{
  EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
