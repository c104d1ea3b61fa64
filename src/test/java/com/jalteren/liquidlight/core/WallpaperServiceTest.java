/*
 * Drives LiquidLightEngine through a wallpaper's lifecycle under Robolectric and watches the GL
 * and water threads from outside. Private state is read by reflection through field, and
 * background progress is polled with await. One test follows a GLES 2 device through drawing,
 * hiding, showing again and destroying. The other checks that a device reporting only GLES 1 goes
 * through the same calls with no renderer and no GL thread.
 */
package com.jalteren.liquidlight.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.jalteren.liquidlight.core.graphics.WaterSurfaceMesh;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {

    /**
     * Walks up from the object's class through its superclasses and returns the first declared
     * field with this name, so inherited private fields are found too. It throws only when no
     * class in the chain declares the field.
     */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Polls up to 500 times, 20 ms apart, which is about ten seconds. Any non-null result other
     * than Boolean.FALSE ends the wait and is returned, so a Boolean condition returns TRUE and a
     * lookup returns the object it found.
     */
    static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private LiquidLightEngine createEngine(int glEsVersion) {
        WallpaperService service = Robolectric.setupService(WallpaperService.class);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        // ConfigurationInfo keeps the major GLES version in the upper 16 bits, so 0x20000 reports
        // GLES 2.0 and 0x10000 reports GLES 1.0.
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        return (LiquidLightEngine) service.onCreateEngine();
    }

    private static boolean glThreadAlive() {
        // Threads are matched only by the name prefix, so any live thread whose name starts with
        // GLThread counts.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("GLThread") && t.isAlive());
    }

    @Test
    public void rendersTheOceanOnTheGlThreadAndStopsCleanly() throws Exception {
        LiquidLightEngine engine = createEngine(0x20000);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);

        Object renderer = engine.glRenderer;
        WaterSurfaceMesh mesh = await(() -> (WaterSurfaceMesh) field(renderer, "surface"));
        assertTrue(glThreadAlive());
        assertEquals("Pebbles", ((Theme) field(field(renderer, "environment"), "theme")).name);
        await(() -> (int) field(field(renderer, "camera"), "viewportWidth") == 480);
        await(() -> (int) field(renderer, "frameCounter") > 2);
        // Index 1 is the first vertex's y. The copy is taken only once that height is non-zero,
        // and the next await waits for the water to change the vertices.
        float[] before = await(() -> mesh.vertices[1] != 0 ? mesh.vertices.clone() : null);
        await(() -> !Arrays.equals(before, mesh.vertices));

        // Shown again while shown: the sleeping water thread gives way to the new one.
        Thread first = (Thread) field(field(renderer, "water"), "thread");
        // The old water thread is caught in a timed wait before the engine is shown again, and
        // then it must end.
        await(() -> first.getState() == Thread.State.TIMED_WAITING);
        engine.onVisibilityChanged(true);
        first.join(5000);
        assertFalse(first.isAlive());

        Object glThread = field(engine, "glThread");
        Object eglHelper = field(glThread, "eglHelper");
        Object eglContext = field(eglHelper, "eglContext");
        Thread water = (Thread) field(field(renderer, "water"), "thread");
        engine.onVisibilityChanged(false);
        water.join(5000);
        assertFalse(water.isAlive());
        await(() -> field(eglHelper, "eglSurface") == null);
        engine.onVisibilityChanged(true);
        Thread resumedWater = (Thread) field(field(renderer, "water"), "thread");
        assertNotSame(water, resumedWater);
        assertTrue(resumedWater.isAlive());
        // The renderer keeps its program, buffers and textures, so their context must stay.
        await(() -> field(eglHelper, "eglSurface"));
        // The context is read while holding the threadManager monitor. After the hide and show it
        // must still be the object seen before the pause.
        synchronized (field(glThread, "threadManager")) {
            assertSame(eglContext, field(eglHelper, "eglContext"));
        }

        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        resumedWater.join(5000);
        assertFalse(resumedWater.isAlive());
        assertFalse(glThreadAlive());
        // Destroying the engine also clears its renderer reference.
        assertNull(engine.glRenderer);
    }

    @Test
    public void aDeviceWithoutGles2RunsTheLifecycleWithoutARenderer() {
        LiquidLightEngine engine = createEngine(0x10000);
        assertNull(engine.glRenderer);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        assertFalse(glThreadAlive());
        // Without GLES 2, glRenderer stays null from creation on, while the engine still holds its
        // service.
        assertNotNull(engine.service);
    }
}
