/*
 * Runs a render loop on its own thread. Under the manager's lock, the loop waits until it has a
 * surface, holds the EGL claim, has a positive size, and has either a redraw request or continuous
 * mode. It then creates the EGL surface if needed, calls the renderer's created, changed and draw
 * callbacks, and swaps. Other threads act on it only through the public methods, which change the
 * flags under the manager's monitor and call notifyAll so the loop checks them again.
 * surfaceDestroyed and requestExitAndWait block their caller until the loop has released the
 * surface or the thread has ended.
 */
package com.jalteren.liquidlight.core;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class GLThread extends Thread
{

    /**
     * Its monitor guards the state flags below and is the object the loop waits on, so every
     * writer takes it and calls notifyAll.
     */
    private final GLThreadManager threadManager;
    /**
     * True at start, so the first frame also creates the surface; setSize sets it again and each
     * drawn frame clears it.
     */
    private boolean sizeChanged;
    /**
     * Guarded by this thread object's own monitor, not the manager's; dequeueEvent takes items
     * from the front.
     */
    private ArrayList<Runnable> eventQueue;
    /**
     * Set by requestExitAndWait, or by the manager in threadExited when run ends.
     */
    public boolean exited;
    private boolean paused;
    private boolean hasSurface;
    /**
     * True once the loop has given up EGL after losing the surface; surfaceDestroyed waits for it.
     */
    private boolean surfaceReleased;
    /**
     * True while this thread holds the manager's EGL claim and has started the helper.
     */
    private boolean eglAcquired;
    private boolean eventsWaiting;
    private EGLHelper eglHelper;
    private int width;
    private int height;
    /**
     * Cleared by each drawn frame; in continuous mode the loop draws whether or not it is set.
     */
    private boolean needsRedraw;
    private int renderMode;
    private EglConfigChooser configChooser;
    private EglContextFactory contextFactory;
    private EglWindowSurfaceFactory windowFactory;
    private GLWrapper wrapper;
    private int clientVersion;
    public SurfaceHolder surfaceHolder;
    private GLSurfaceView.Renderer renderer;
    /**
     * Holder of the EGL claim, read and written only by GLThreadManager, which compares threads by
     * identity.
     */
    GLThread eglOwner;

    /**
     * Only stores the EGL factories; the helper is built later in guardedRun on the render thread.
     * Width and height start at 0, so no frame is drawn before setSize supplies positive values.
     */
    GLThread(GLSurfaceView.Renderer renderer, EglConfigChooser configChooser, EglContextFactory contextFactory, EglWindowSurfaceFactory windowFactory, GLWrapper wrapper, int clientVersion)
    {
        threadManager = new GLThreadManager(this);
        sizeChanged = true;
        eventQueue = new ArrayList<Runnable>();
        exited = false;
        width = 0;
        height = 0;
        needsRedraw = true;
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        this.renderer = renderer;
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
        this.windowFactory = windowFactory;
        this.wrapper = wrapper;
        this.clientVersion = clientVersion;
    }

    /**
     * Acts only while the claim is held, so repeated calls from pause, surface loss and the
     * finally block do nothing more. The flag is cleared before the surface is destroyed and the
     * claim returned. Callers hold the manager's lock.
     */
    private void stopEglSurface()
    {
        if(eglAcquired)
        {
            eglAcquired = false;
            eglHelper.destroySurface();
            threadManager.releaseEgl(this);
        }
    }

    /**
     * Each pass decides what to do while holding the lock, then does the GL and renderer work
     * without it, so other threads can change flags in the meantime. The finally block drops the
     * surface and finishes the helper on every way out, including a throwing renderer.
     */
    private void guardedRun()
        throws InterruptedException
    {
        eglHelper = new EGLHelper(configChooser, contextFactory, windowFactory, wrapper, clientVersion);
        // Both start true, so the first drawn frame tells the renderer about creation and size.
        boolean tellRendererSurfaceChanged = true;
        boolean tellRendererSurfaceCreated = true;
        GL10 gl = null;
        try
        {
            while(!shouldExit())
            {
                boolean eglStarted;
                boolean createSurface;
                int w;
                int h;
                boolean runEvents;
                synchronized(threadManager)
                {
                    eglStarted = false;
                    // Wait until there is a frame to draw or events to run
                    while(true)
                    {
                        // Pausing gives up the surface and claim; on resume the claim is taken
                        // again, which also repeats the created callback.
                        if(paused)
                            stopEglSurface();
                        if(!hasSurface)
                        {
                            // Runs once for each surface loss, because surfaceReleased stays true
                            // until a new surface is picked up below; notifyAll wakes a waiting
                            // surfaceDestroyed.
                            if(!surfaceReleased)
                            {
                                stopEglSurface();
                                surfaceReleased = true;
                                threadManager.notifyAll();
                            }
                        } else
                        if(!eglAcquired && threadManager.tryAcquireEgl(this))
                        {
                            eglAcquired = true;
                            eglHelper.start();
                            needsRedraw = true;
                            eglStarted = true;
                        }
                        // Checked after the resource steps, so an exit requested while paused or
                        // without a surface still returns and lets the finally block clean up.
                        if(exited)
                            return;
                        if(eventsWaiting)
                        {
                            eventsWaiting = false;
                            runEvents = true;
                            createSurface = false;
                            h = 0;
                            w = 0;
                            break;
                        }
                        // Sleep unless every drawing precondition holds: not paused, surface
                        // present, EGL held, positive size, and either a redraw is requested or
                        // renderMode is continuous, which never waits for one.
                        if(paused || !hasSurface || !eglAcquired || width <= 0 || height <= 0 || !needsRedraw && renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                        {
                            threadManager.wait();
                            continue;
                        }
                        // The size is copied while the lock is held and w and h are used without
                        // it; a setSize that races the frame sets sizeChanged again and causes
                        // another pass.
                        createSurface = sizeChanged;
                        w = width;
                        h = height;
                        sizeChanged = false;
                        needsRedraw = false;
                        // First frame after a new surface: clearing the flag lets a later
                        // surfaceDestroyed wait again, and the window surface is rebuilt for the
                        // new holder.
                        if(hasSurface && surfaceReleased)
                        {
                            surfaceReleased = false;
                            threadManager.notifyAll();
                            createSurface = true;
                        }
                        runEvents = false;
                        break;
                    }
                }
                // The events run without the manager lock, so they can call the public methods;
                // the pass then goes back to waiting without drawing.
                if(runEvents)
                {
                    Runnable r;
                    while((r = dequeueEvent()) != null)
                    {
                        r.run();
                        if(shouldExit())
                            return;
                    }
                    continue;
                }
                // A freshly started helper needs a window surface and the created callback even
                // when the size is unchanged.
                if(eglStarted)
                {
                    createSurface = true;
                    tellRendererSurfaceCreated = true;
                }
                if(createSurface)
                {
                    // Every new surface re-sends onSurfaceChanged with the copied size.
                    gl = (GL10)eglHelper.createSurface(surfaceHolder);
                    tellRendererSurfaceChanged = true;
                }
                if(tellRendererSurfaceCreated)
                {
                    renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
                    tellRendererSurfaceCreated = false;
                }
                if(tellRendererSurfaceChanged)
                {
                    renderer.onSurfaceChanged(gl, w, h);
                    tellRendererSurfaceChanged = false;
                }
                // Only the events path sets w and h to 0, and it has already continued, so a
                // drawing pass always gets here with a positive size. An interrupt during the 10
                // ms sleep ends the thread through run.
                if(w > 0 && h > 0)
                {
                    renderer.onDrawFrame(gl);
                    eglHelper.swap();
                    Thread.sleep(10L);
                }
            }
        }
        finally
        {
            // Taken because stopEglSurface changes shared flags and calls into the manager.
            synchronized(threadManager)
            {
                stopEglSurface();
                eglHelper.finish();
            }
        }
    }

    private boolean shouldExit()
    {
        synchronized(threadManager)
        {
            return exited;
        }
    }

    /**
     * Returns null when the queue is empty, which ends the event pass in guardedRun.
     */
    private Runnable dequeueEvent()
    {
        Runnable r;
        synchronized(this)
        {
            if(eventQueue.size() > 0)
                r = eventQueue.remove(0);
            else
                r = null;
        }
        return r;
    }

    /**
     * Blocks the caller until the render thread has released the surface, has died, or is exiting,
     * so the holder is not torn down while EGL still uses it. An interrupt is re-asserted once the
     * wait is over, and the wait goes on until then.
     */
    public void surfaceDestroyed()
    {
        boolean interrupted = false;
        synchronized(threadManager)
        {
            hasSurface = false;
            threadManager.notifyAll();
            do
            {
                // The isAlive check stops the caller from waiting on a loop that is not running,
                // whether it was never started or has already ended.
                if(surfaceReleased || !isAlive() || exited)
                    break;
                try
                {
                    threadManager.wait();
                }
                catch(InterruptedException e)
                {
                    interrupted = true;
                }
            } while(true);
        }
        if(interrupted)
            currentThread().interrupt();
    }

    /**
     * Any values are stored; a zero or negative size only keeps the loop waiting. Setting
     * sizeChanged makes the next frame recreate the surface.
     */
    public void setSize(int _width, int _height)
    {
        synchronized(threadManager)
        {
            width = _width;
            height = _height;
            sizeChanged = true;
            threadManager.notifyAll();
        }
    }

    /**
     * The holder is stored before hasSurface is set, so the loop does not see the surface flag
     * before the holder.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceHolder = holder;
        synchronized(threadManager)
        {
            hasSurface = true;
            threadManager.notifyAll();
        }
    }

    /**
     * Returns without waiting; the loop releases EGL the next time it wakes.
     */
    public void onPause()
    {
        synchronized(threadManager)
        {
            paused = true;
            threadManager.notifyAll();
        }
    }

    public void onResume()
    {
        synchronized(threadManager)
        {
            paused = false;
            // Ensures at least one frame after resume, even when not rendering continuously.
            needsRedraw = true;
            threadManager.notifyAll();
        }
    }

    /**
     * Sets the flag and then joins. If the caller is interrupted, the join is abandoned and the
     * interrupt status is restored, so the thread may still be running on return. A call from the
     * render thread itself would join its own thread.
     */
    public void requestExitAndWait()
    {
        synchronized(threadManager)
        {
            exited = true;
            threadManager.notifyAll();
        }
        try
        {
            join();
        }
        catch(InterruptedException e)
        {
            currentThread().interrupt();
        }
    }

    @Override
    public void run()
    {
        // An interrupt ends the loop quietly. threadExited always runs, marking the thread exited,
        // dropping any EGL claim and waking waiters such as surfaceDestroyed.
        setName("GLThread " + getId());
        try
        {
            guardedRun();
        }
        catch(InterruptedException e)
        {
            return;
        }
        finally
        {
            threadManager.threadExited(this);
        }
    }
}
