/*
 * Stand-in, on the test class path ahead of android-all, for the platform's GLES 1.x binding,
 * whose static initialiser loads the GPU driver when EGL10's constants are built. It draws nothing.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL {
}
