/*
 * Stand-in for the GPU's EGL driver in Robolectric runs; it draws nothing. Its display offers two
 * window configs for GLES 1 and 2, RGB 565 and RGBA 8888, both with a 16-bit depth buffer and no
 * stencil. eglChooseConfig returns every config of the requested renderable type and leaves the
 * sizes to the caller's chooser. A context's GL is a GL10 whose calls do nothing.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps no state between calls: one shared display, a fixed list of two configs, and a new context
 * on each eglCreateContext; a window surface is made only for a non-null native window, and
 * swapping fails only on EGL_NO_SURFACE.
 */
class StandInEGL implements EGL10 {
    private static final int EGL_OPENGL_ES_BIT = 1;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final List<Config> CONFIGS = List.of(new Config(5, 6, 5, 0), new Config(8, 8, 8, 8));

    private static final class Config extends EGLConfig {
        final Map<Integer, Integer> attributes;

        Config(int red, int green, int blue, int alpha) {
            attributes = Map.of(EGL_RED_SIZE, red, EGL_GREEN_SIZE, green, EGL_BLUE_SIZE, blue, EGL_ALPHA_SIZE, alpha,
                    EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0, EGL_SURFACE_TYPE, EGL_WINDOW_BIT,
                    EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT);
        }
    }

    private static final class Context extends EGLContext {
        private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> null);

        @Override
        public GL getGL() {
            return gl;
        }
    }

    /**
     * Unlike a real EGL, which keeps only the configs that meet the requested sizes, this stub
     * reads only EGL_RENDERABLE_TYPE from the list and ignores every other attribute.
     */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        int renderableType = EGL_OPENGL_ES_BIT;
        for (int i = 0; attribList[i] != EGL_NONE; i += 2) {
            if (attribList[i] == EGL_RENDERABLE_TYPE) {
                renderableType = attribList[i + 1];
            }
        }
        List<Config> matching = new ArrayList<>();
        for (Config config : CONFIGS) {
            if ((config.attributes.get(EGL_RENDERABLE_TYPE) & renderableType) == renderableType) {
                matching.add(config);
            }
        }
        int count = configs == null ? matching.size() : Math.min(configSize, matching.size());
        for (int i = 0; configs != null && i < count; i++) {
            configs[i] = matching.get(i);
        }
        numConfig[0] = count;
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        Integer found = ((Config) config).attributes.get(attribute);
        if (found != null) {
            value[0] = found;
        }
        return found != null;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        majorMinor[0] = 1;
        majorMinor[1] = 4;
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return new Context();
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return nativeWindow == null ? EGL_NO_SURFACE : new EGLSurface() { };
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return surface != EGL_NO_SURFACE;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    /**
     * This is always EGL_SUCCESS here, whereas real EGL reports the thread's last error.
     */
    @Override
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    // Not used by the wallpaper: these report failure.
    @Override public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { return false; }
    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) { return EGL_NO_SURFACE; }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) { return EGL_NO_SURFACE; }
    @Override public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) { return false; }
    /**
     * This gives EGL_NO_CONTEXT even after eglMakeCurrent, unlike real EGL.
     */
    @Override public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    @Override public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
    @Override public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
    @Override public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
    @Override public String eglQueryString(EGLDisplay display, int name) { return null; }
    @Override public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
    @Override public boolean eglReleaseThread() { return true; }
    @Override public boolean eglWaitGL() { return true; }
    @Override public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
