/*
 * Picks an EGL config for a display. For GL version 2 the attribute list given at construction is
 * extended with the ES2 renderable bit. chooseConfig then asks EGL for every matching config and
 * passes them to the subclass's selectConfig for the final choice.
 */
package com.jalteren.liquidlight.core;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

abstract class BaseConfigChooser
  implements EglConfigChooser
{
  public BaseConfigChooser(int[] configSpec, int glVersion)
  {
    version = glVersion;
    // version must be assigned first, because appendRenderableType reads it. Example: a 13-int
    // list (six pairs plus EGL_NONE) becomes 15 ints for version 2.
    mConfigSpec = appendRenderableType(configSpec);
  }

  @Override
  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
  {
    int[] num_config = new int[1];
    // The first call passes a null array only to learn how many configs match; the second call
    // fills an array of that size.
    egl.eglChooseConfig(display, mConfigSpec, null, 0,
      num_config);

    int numConfigs = num_config[0];

    if (numConfigs <= 0) {
      throw new IllegalArgumentException(
        "No configs match configSpec");
    }

    EGLConfig[] configs = new EGLConfig[numConfigs];
    egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs,
      num_config);
    
    EGLConfig config = selectConfig(egl, display, configs);
    if (config == null) {
      throw new IllegalArgumentException("No config chosen");
    }
    return config;
  }

  abstract EGLConfig selectConfig(EGL10 egl,
    EGLDisplay display, EGLConfig[] configs);

  // For GLES 2, replaces the terminating EGL_NONE with EGL_RENDERABLE_TYPE = ES2 bit, then EGL_NONE
  private int[] appendRenderableType(int[] configSpec)
  {
    int[] newConfigSpec;
    if (version == 2) {
      int len = configSpec.length;
      newConfigSpec = new int[len + 2];
      System.arraycopy(configSpec, 0, newConfigSpec, 0, len - 1);
      newConfigSpec[(len - 1)] = EGL10.EGL_RENDERABLE_TYPE;
      newConfigSpec[len] = EGL14.EGL_OPENGL_ES2_BIT;

      newConfigSpec[(len + 1)] = EGL10.EGL_NONE;
    }
    else {
      newConfigSpec = configSpec;
    }
    return newConfigSpec;
  }

  protected int[] mConfigSpec;
  protected int version;
}
