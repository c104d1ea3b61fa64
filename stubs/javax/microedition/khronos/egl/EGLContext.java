/*
 * Stand-in, on the test class path ahead of android-all, for the platform's EGLContext, whose
 * getEGL() loads the GPU's native EGL driver. Here getEGL() hands out StandInEGL, the driver's
 * stand-in.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new StandInEGL();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
