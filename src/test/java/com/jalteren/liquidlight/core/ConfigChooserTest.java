/*
 * Checks, against the platform's EGL configs, that ComponentSizeChooser and Rgb565Chooser return
 * configs with the requested channel and depth sizes. It also checks that a request no config
 * meets fails with IllegalArgumentException.
 */
package com.jalteren.liquidlight.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.junit.Test;

public class ConfigChooserTest {
    private final EGL10 egl = (EGL10) EGLContext.getEGL();
    private final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

    /**
     * Reads one attribute of a config through eglGetConfigAttrib into a one-element array, and
     * ignores the call's success flag.
     */
    private int attribute(EGLConfig config, int attribute) {
        int[] value = new int[1];
        egl.eglGetConfigAttrib(display, config, attribute, value);
        return value[0];
    }

    @Test
    public void choosesTheClosestConfigThatMeetsDepthAndStencil() {
        EGLConfig rgba = new ComponentSizeChooser(8, 8, 8, 8, 16, 0, 2).chooseConfig(egl, display);
        assertEquals(8, attribute(rgba, EGL10.EGL_RED_SIZE));
        assertEquals(8, attribute(rgba, EGL10.EGL_ALPHA_SIZE));

        EGLConfig rgb565 = new Rgb565Chooser(true, 2).chooseConfig(egl, display);
        assertEquals(5, attribute(rgb565, EGL10.EGL_RED_SIZE));
        assertEquals(6, attribute(rgb565, EGL10.EGL_GREEN_SIZE));
        assertEquals(16, attribute(rgb565, EGL10.EGL_DEPTH_SIZE));

        // A 24-bit depth request matches no config here, so chooseConfig throws instead of
        // returning a config.
        IllegalArgumentException tooDeep = assertThrows(IllegalArgumentException.class,
                () -> new ComponentSizeChooser(8, 8, 8, 8, 24, 0, 2).chooseConfig(egl, display));
        assertEquals("No config chosen", tooDeep.getMessage());
    }
}
