/*
 * Creates and destroys EGL contexts, requesting the given client version without sharing objects
 * with any other context.
 */
package com.jalteren.liquidlight.core;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class DefaultContextFactory
  implements EglContextFactory
{
  private int contextClientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;

  @Override
  public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config, int glVersion)
  {
    int[] gl_attribs = { this.contextClientVersion, glVersion, EGL10.EGL_NONE };
    // A glVersion of 0 passes no attribute list, leaving the client version to EGL's default.
    // Otherwise the list is the version pair followed by EGL_NONE.
    return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, 
      glVersion != 0 ? gl_attribs : null);
  }

  @Override
  public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
  {
    egl.eglDestroyContext(display, context);
  }
}
