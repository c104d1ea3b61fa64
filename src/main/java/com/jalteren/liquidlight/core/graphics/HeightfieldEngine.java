/*
 * A background worker that animates a heightfield mesh. Once a receiver mesh is set, it repeatedly
 * asks the subclass's computeHeights for a frame, about every 33 ms, and copies the result into
 * the mesh's vertex array under that array's lock. onResume starts a fresh worker thread running
 * this object's run. onPause and onDestroy stop it by clearing running and interrupting it.
 * onDestroy also makes the worker call destroy() once its loop ends. The constructor sizes an
 * optional AnimationCache against half the app's memory class.
 */
package com.jalteren.liquidlight.core.graphics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import com.jalteren.liquidlight.core.Logger;

/**
 * Runs as a Runnable on a separate Thread created in onResume, not through its own start().
 */
public abstract class HeightfieldEngine extends Thread {
    private final String tag = "HeightfieldEngine";
    private Thread thread;
    private boolean useAlt = false;
    private int frameCount = 0;
    private long lastFrameTime;
    private long frameTimeTotal;
    private long frameDelta;
    private long now;
    private boolean running = false;
    private boolean destroyRequested = false;
    protected int segments;
    protected final int gridSize;
    /**
     * Frames per second implied by a 33 ms frame, about 30.3. timeStep is its inverse, about 0.033
     * s.
     */
    protected final float maxFps = 1000f / 33f;
    protected final float timeStep = 1.0f / maxFps;
    protected final int bytesPerMegabyte = 1048576;
    protected float extent;
    protected int sampleCount;
    protected final int memoryBudget;
    protected int cacheSizeMb;
    protected AnimationCache cache;
    protected boolean cacheEnabled;
    protected float waveScale;
    private HeightfieldMesh receiver;
    private float[] heights;
    private float[] heightsBack;

    public HeightfieldEngine(Context context, int gridSize, boolean cacheEnabled) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.gridSize = gridSize;
        this.cacheEnabled = cacheEnabled;
        // Half the app's per-process memory class in MB, e.g. a 64 MB class gives a 32 MB budget.
        memoryBudget = activityManager.getMemoryClass() / 2;
        // Six floats (position and normal) for each of the (gridSize+1)^2 vertices, the same
        // layout as HeightfieldMesh, so publishFrame can copy whole arrays.
        heights = new float[((this.gridSize + 1) * (this.gridSize + 1)) * 6];
        heightsBack = new float[((this.gridSize + 1) * (this.gridSize + 1)) * 6];
        // Cached animations span 5 time units and uncached ones 100. sampleCount is the number of
        // timeSteps in that span, e.g. 5 / 0.033 gives 151.
        extent = (cacheEnabled) ? 5.0f : 100.0f;
        sampleCount = (int) (extent / timeStep);
        // Counts 24 bytes per vertex (six 4-byte floats) per sample, truncated to whole MB. For
        // example, gridSize 32 with 151 samples gives 1089 * 24 * 151 = 3946536 bytes, which is 3
        // MB.
        cacheSizeMb = ((this.gridSize + 1) * 24 * (this.gridSize + 1) * sampleCount) / bytesPerMegabyte;
        Logger.debug(tag, "Cache size available: " + memoryBudget + " MB");
        // The cache is created only when enabled and under the memory budget; otherwise cache
        // stays null.
        if (this.cacheEnabled && cacheSizeMb < memoryBudget) {
            if (cache != null) {
                Logger.debug(tag, "Cache already exists, reusing. Size: " + cacheSizeMb + " MB");
                cache.clear();
            } else {
                Logger.debug(tag, "Opening Heightfield cache of size " + cacheSizeMb + " MB");
                cache = new AnimationCache(context, ((this.gridSize + 1) * (this.gridSize + 1)) * 6, sampleCount, true);
            }
        }

    }

    public void setReceiver(HeightfieldMesh receiver) {
        this.receiver = receiver;
    }

    public abstract boolean computeHeights(float[] heights, float[] baseVertices);

    /**
     * Interrupts any earlier worker before starting a new one. run itself sets running back to
     * true.
     */
    public void onResume() {
        Logger.debug(tag, "onResume()");

        if (thread != null) {
            thread.interrupt();
        }

        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing running ends the loop at its next check. The interrupt also breaks out of a pending
     * sleep or wait.
     */
    public void onPause() {
        Logger.debug(tag, "onPause()");
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * destroyRequested makes run call destroy() on the worker thread after its loop exits.
     */
    public void onDestroy() {
        Logger.debug(tag, "onDestroy()");
        running = false;
        destroyRequested = true;
        if (thread != null) {
            thread.interrupt();
        }
    }


    /**
     * run calls this only when receiver is non-null. The frame is skipped while the mesh arrays
     * are not allocated.
     */
    public void publishFrame() {
        if ((receiver.vertices == null) || (receiver.baseVertices == null)) {
            return;
        }

        // Compute into a scratch array, then copy into the live array under its lock
        useAlt = useAlt ^ useAlt;
        computeHeights((useAlt) ? heights : heightsBack, receiver.baseVertices);

        synchronized (receiver.vertices) {
            // Copies receiver.vertices.length floats, so the scratch arrays must be at least that
            // long, which holds when engine and mesh share gridSize.
            System.arraycopy((useAlt) ? heights : heightsBack, 0, receiver.vertices, 0, receiver.vertices.length);
        }
    }


    public abstract void destroy();

    @Override
    public void run() {
        try {
            Logger.debug(tag, "Heightfield Engine Thread Started");
            running = true;

            while ((!this.isInterrupted()) && (!Thread.interrupted()) && running) {

                if (receiver != null) {
                    now = SystemClock.uptimeMillis();
                    // lastFrameTime starts at 0, so the first delta is the whole uptime and no
                    // sleep happens on the first pass.
                    frameDelta = now - lastFrameTime;

                    // Caps the loop at one frame per 33 ms, e.g. a 20 ms gap sleeps 13 ms and then
                    // re-measures the real gap for the statistics.
                    if (frameDelta < 33) {
                        try {
                            Thread.sleep(33 - frameDelta);
                            frameDelta = SystemClock.uptimeMillis() - lastFrameTime;
                        } catch (InterruptedException e) {
                            // Sleeping clears the interrupt flag, so an interrupt here ends the
                            // loop as well.
                            break;
                        }
                    }

                    lastFrameTime = SystemClock.uptimeMillis();


                    if (running) {
                        publishFrame();
                    }

                    frameTimeTotal += frameDelta;
                    frameCount++;
                    // Logs the average about every 5 s, e.g. 5016 ms over 152 frames is 33 ms
                    // each, logged as 30 fps.
                    if (frameTimeTotal > 5000) {
                        Logger.debug(tag, "Average: " + (1000 / (int) (frameTimeTotal / frameCount)) + "fps (" + frameTimeTotal + "/" + frameCount + ")");
                        frameTimeTotal = 0;
                        frameCount = 0;
                    }
                } else {
                    try {
                        // With no receiver, the thread blocks on this object's monitor until it is
                        // notified or interrupted; an interrupt ends the loop.
                        synchronized (this) {
                            Logger.debug(tag, "Waiting for receiver...");
                            this.wait();
                            Logger.debug(tag, "...receiver connected");
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable ends the loop after being printed, and destroy() still runs if it was
            // requested.
            e.printStackTrace();
        }

        Logger.debug(tag, "Heightfield Engine Thread exiting gracefully");

        if (destroyRequested) {
            destroy();
        }
    }


}
