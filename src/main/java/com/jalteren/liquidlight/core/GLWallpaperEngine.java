/*
 * Forwards a wallpaper engine's surface and visibility events to a GLThread that setRenderer
 * creates and starts. The client version and config chooser must be set before setRenderer,
 * because the thread is built with whatever values they hold then. setEGLConfigChooser also reads
 * clientVersion, so the version has to be set first. Visibility maps onto pause and resume, and
 * surface creation, size changes and destruction go straight to the thread. onDestroy ends by
 * asking the thread to exit and waiting for it.
 */
package com.jalteren.liquidlight.core;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

/**
 * Wallpaper engine that hands its surface and lifecycle to a GLThread. Until a renderer is set
 * there is no thread, and every callback only reaches the base engine.
 */
class GLWallpaperEngine extends android.service.wallpaper.WallpaperService.Engine
{
    private GLThread glThread;
    private EglConfigChooser configChooser;
    private int clientVersion;

    public GLWallpaperEngine(android.service.wallpaper.WallpaperService service)
    {
        service.super();
    }

    public void setEGLContextClientVersion(int version)
    {
        clientVersion = version;
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil)
    {
        // The chooser keeps the clientVersion it is given now, so a later
        // setEGLContextClientVersion call does not reach it.
        configChooser = new ComponentSizeChooser(red, green, blue, alpha, depth, stencil, clientVersion);
    }

    /**
     * Starts the render thread. Without a chosen config, an RGB 565 config with depth is used.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer)
    {
        if(configChooser == null)
            configChooser = new Rgb565Chooser(true, clientVersion);
        // A null wrapper makes EGLHelper hand out the context's GL unwrapped.
        glThread = new GLThread(renderer, configChooser, new DefaultContextFactory(), new DefaultWindowSurfaceFactory(), null, clientVersion);
        glThread.start();
    }

    public void onPause()
    {
        if(glThread != null)
            glThread.onPause();
    }

    public void onResume()
    {
        if(glThread != null)
            glThread.onResume();
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        if(visible)
            onResume();
        else
            onPause();
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder)
    {
        super.onSurfaceCreated(holder);
        if(glThread != null)
            glThread.surfaceCreated(holder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        super.onSurfaceChanged(holder, format, width, height);
        if(glThread != null)
            glThread.setSize(width, height);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder)
    {
        // The thread is told before the base engine handles the destruction.
        if(glThread != null)
            glThread.surfaceDestroyed();
        super.onSurfaceDestroyed(holder);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The base engine is torn down first, and then this call waits for the render thread to
        // exit.
        if(glThread != null)
            glThread.requestExitAndWait();
    }
}
