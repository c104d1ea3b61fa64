/*
 * Creates and destroys EGL window surfaces for a native window, with no surface attributes.
 * Creation blocks until EGL yields a surface.
 */
package com.jalteren.liquidlight.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EglWindowSurfaceFactory
{
    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow)
    {
        EGLSurface result = null;
        // Keep retrying every 10 ms until a surface is created, ignoring any failure
        while (true) {
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            }
            catch (Throwable ignored) {
            }
            if (result != null) {
                break;
            }
            try {
                // Interrupts are swallowed, so the loop only ends once a non-null surface exists.
                // The method never returns null and may block indefinitely.
                Thread.sleep(10L);
            } catch (InterruptedException ignored) {
            }
        }


        return result;
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
    {
        egl.eglDestroySurface(display, surface);
    }
}
