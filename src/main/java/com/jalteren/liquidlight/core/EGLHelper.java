package com.jalteren.liquidlight.core;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Owns the EGL display, context and window surface of one GLThread. Only the render thread
 * calls it.
 */
class EGLHelper
{
    private final EglConfigChooser configChooser;
    private final EglContextFactory contextFactory;
    private final EglWindowSurfaceFactory windowFactory;
    private final GLWrapper wrapper;
    private final int clientVersion;
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    EGLConfig eglConfig;

    EGLHelper(EglConfigChooser configChooser, EglContextFactory contextFactory, EglWindowSurfaceFactory windowFactory, GLWrapper wrapper, int clientVersion)
    {
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
        this.windowFactory = windowFactory;
        this.wrapper = wrapper;
        this.clientVersion = clientVersion;
    }

    /**
     * Initialises the default display, chooses the config and creates the context. The display,
     * config and context made by an earlier call are kept until finish(), so a later call does
     * nothing and the renderer's GL objects outlive a pause.
     */
    public void start()
    {
        if(eglContext != null)
            return;
        egl = (EGL10)EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(eglDisplay, new int[2]);
        eglConfig = configChooser.chooseConfig(egl, eglDisplay);
        eglContext = contextFactory.createContext(egl, eglDisplay, eglConfig, clientVersion);
    }

    /**
     * Replaces any current window surface with one for the holder and makes it current.
     */
    public GL createSurface(SurfaceHolder holder)
    {
        destroySurface();
        eglSurface = windowFactory.createWindowSurface(egl, eglDisplay, eglConfig, holder);
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        GL gl = eglContext.getGL();
        return wrapper != null ? wrapper.wrap(gl) : gl;
    }

    public boolean swap()
    {
        return egl.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public void destroySurface()
    {
        if(eglSurface != null)
        {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            windowFactory.destroySurface(egl, eglDisplay, eglSurface);
            eglSurface = null;
        }
    }

    public void finish()
    {
        if(eglContext != null)
        {
            contextFactory.destroyContext(egl, eglDisplay, eglContext);
            eglContext = null;
        }
        if(eglDisplay != null)
        {
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
        }
    }
}
