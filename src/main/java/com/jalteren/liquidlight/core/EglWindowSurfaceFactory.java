/*
 * Declares creation of an EGL window surface from a config and a native window object, and its
 * destruction.
 */
package com.jalteren.liquidlight.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

interface EglWindowSurfaceFactory
{
  EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);

  void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
}
