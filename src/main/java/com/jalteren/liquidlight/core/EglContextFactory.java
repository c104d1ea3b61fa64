/*
 * Declares creation of an EGL context for a config and GL version, and its later destruction on
 * the same display.
 */
package com.jalteren.liquidlight.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

interface EglContextFactory
{
  EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config, int version);

  void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
