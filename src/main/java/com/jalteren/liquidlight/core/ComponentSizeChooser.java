/*
 * Chooses the EGL config whose colour channel sizes are nearest the requested ones, among configs
 * with at least the requested depth and stencil bits. The constructor builds the attribute list
 * passed to the base class and keeps the sizes in fields. selectConfig compares each candidate
 * against those fields.
 */
package com.jalteren.liquidlight.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class ComponentSizeChooser extends BaseConfigChooser
{
  public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize, int glVersion)
  {
    super(new int[] { EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize, EGL10.EGL_BLUE_SIZE, blueSize, 
      EGL10.EGL_ALPHA_SIZE, alphaSize, EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE, stencilSize,
      EGL10.EGL_NONE }, 
      glVersion);

    mRedSize = redSize;
    mGreenSize = greenSize;
    mBlueSize = blueSize;
    mAlphaSize = alphaSize;
    mDepthSize = depthSize;
    mStencilSize = stencilSize;
  }

  @Override
  public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
  {
    EGLConfig closestConfig = null;
    // Starting at 1000 means a config whose distance is 1000 or more is never picked. Ties keep
    // the earlier config because the test is strict.
    int closestDistance = 1000;
    for (EGLConfig config : configs) {
      int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
      int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
      if ((d >= mDepthSize) && (s >= mStencilSize)) {
        int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
        int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
        int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
        int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
        // Example: asking for 8,8,8,0 and finding 5,6,5,0 gives 3+2+3+0 = 8.
        int distance = Math.abs(r - mRedSize) + Math.abs(g - mGreenSize) + Math.abs(b - mBlueSize) + Math.abs(a - mAlphaSize);
        if (distance < closestDistance) {
          closestDistance = distance;
          closestConfig = config;
        }
      }
    }
    return closestConfig;
  }

  private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
  {
    int value;
    // Reads into the shared mValue buffer. An attribute EGL cannot report counts as defaultValue,
    // which is 0 at every call here.
    if (egl.eglGetConfigAttrib(display, config, attribute, mValue))
      value = mValue[0];
    else {
      value = defaultValue;
    }
    return value;
  }

  private int[] mValue = new int[1];

  protected int mRedSize;

  protected int mGreenSize;

  protected int mBlueSize;

  protected int mAlphaSize;

  protected int mDepthSize;

  protected int mStencilSize;
}
