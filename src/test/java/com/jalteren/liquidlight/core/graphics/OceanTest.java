/*
 * Tests the FFT water surface and the mesh it feeds, on a 32 by 32 grid with 33 vertices to a row
 * and six floats to a vertex. Each publishFrame call moves the water to its next frame and writes
 * that frame's heights and normals into mesh.vertices, which the helpers copy and compare. The
 * tests cover motion, looping after sampleCount frames, matching edges, amplitude scaling, the
 * on-disk frame cache (including a cut-short file), and how the surface detail preference sets the
 * mesh spacing.
 */
package com.jalteren.liquidlight.core.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.jalteren.liquidlight.R;
import com.jalteren.liquidlight.core.heightfields.FFTWater;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OceanTest {
    private static final int GRID = 32;
    /**
     * A grid of 32 cells to a side has 33 vertices to a row, and the mesh is stored row by row.
     */
    private static final int ROW = GRID + 1;
    private final Context context = RuntimeEnvironment.getApplication();

    // As the renderer builds it from the default preferences.
    private FFTWater water(boolean cacheEnabled) {
        // rebuildIfDirty performs the pending build before any frame is published.
        FFTWater water = new FFTWater(context, GRID, 28.8f, 0.0017f * 0.65f, 32f, 0f, cacheEnabled);
        water.rebuildIfDirty();
        return water;
    }

    private static float[] frame(FFTWater water, WaterSurfaceMesh mesh) {
        water.publishFrame();
        return mesh.vertices.clone();
    }

    private static float heightChange(float[] a, float[] b) {
        float sum = 0;
        // Starts at index 1 and steps by 6, so only each vertex's y is summed and x, z and the
        // normal are left out.
        for (int i = 1; i < a.length; i += 6) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum;
    }

    @Test
    public void surfaceMovesLoopsAndTilesAndScalesWithAmplitude() {
        FFTWater water = water(false);
        WaterSurfaceMesh mesh = new WaterSurfaceMesh(water, GRID, 10f, 0, 0, 0, 10, 10, 0, 22f);
        float[] first = frame(water, mesh);
        float[] second = frame(water, mesh);
        float step = heightChange(first, second);
        assertTrue("not flat", heightChange(first, mesh.baseVertices) > 1f);
        assertTrue("moves", step > 0);

        float[] last = second;
        // Counting from 2, this loop brings the number of published frames to sampleCount, so the
        // next frame must repeat the first exactly.
        for (int i = 2; i < water.sampleCount; i++) {
            last = frame(water, mesh);
        }
        float[] looped = frame(water, mesh);
        assertArrayEquals(first, looped, 0f);
        float wrap = heightChange(last, looped);
        // The jump from the last frame back to the first must be non-zero but less than twice an
        // ordinary step, so the loop shows no larger seam than normal motion.
        assertTrue("loop step " + wrap + " against " + step, wrap > 0 && wrap < 2 * step);

        for (int v = 0; v < ROW; v++) {
            // y and the normal; x and z are the grid's own.
            for (int k : new int[] {1, 3, 4, 5}) {
                // Vertex (v, 0) must match vertex (v, 32), and vertex (0, v) must match vertex
                // (32, v). For v = 1 that compares index 33*6+k with 65*6+k, and 6+k with
                // 1057*6+k.
                assertEquals(first[(v * ROW) * 6 + k], first[(v * ROW + GRID) * 6 + k], 1e-6f);
                assertEquals(first[v * 6 + k], first[(GRID * ROW + v) * 6 + k], 1e-6f);
            }
        }

        water.setAmplitude(4 * 0.0017f * 0.65f);
        water.rebuildIfDirty();
        float[] taller = frame(water, mesh);
        for (int i = 1; i < first.length; i += 6) {
            // With four times the amplitude every y is expected to double, so heights follow the
            // square root of the amplitude.
            assertEquals(2 * first[i], taller[i], 1e-4f);
        }
    }

    @Test
    public void cachedFramesAreSavedAndReadBackByTheNextSurface() throws Exception {
        FFTWater water = water(true);
        assertNotNull(water.cache);
        WaterSurfaceMesh mesh = new WaterSurfaceMesh(water, GRID, 10f, 0, 0, 0, 10, 10, 0, 22f);
        float[][] frames = new float[water.sampleCount][];
        for (int i = 0; i < water.sampleCount; i++) {
            frames[i] = frame(water, mesh);
        }
        File file = context.getFileStreamPath("liquidlight_surface.cache");
        // Each frame is 33*33 vertices of 6 floats at 4 bytes each, which is 26136 bytes a frame,
        // times sampleCount.
        long size = (long) water.sampleCount * ROW * ROW * 6 * 4;
        // The test polls up to 250 times, 20 ms apart, until the file reaches its full size.
        for (int i = 0; i < 250 && file.length() < size; i++) {
            Thread.sleep(20);
        }
        assertEquals(size, file.length());

        FFTWater reloaded = water(true);
        WaterSurfaceMesh reloadedMesh = new WaterSurfaceMesh(reloaded, GRID, 10f, 0, 0, 0, 10, 10, 0, 22f);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(frames[i], frame(reloaded, reloadedMesh), 0f);
        }

        // A short file, as an interrupted save leaves it, serves its whole frames; the rest are computed.
        try (RandomAccessFile shortened = new RandomAccessFile(file, "rw")) {
            // Cutting the file down to two frames leaves frames 0 and 1 to be read from it. The
            // third frame has to be computed, so it must not be flat.
            shortened.setLength(size / water.sampleCount * 2);
        }
        FFTWater partial = water(true);
        WaterSurfaceMesh partialMesh = new WaterSurfaceMesh(partial, GRID, 10f, 0, 0, 0, 10, 10, 0, 22f);
        assertArrayEquals(frames[0], frame(partial, partialMesh), 0f);
        assertArrayEquals(frames[1], frame(partial, partialMesh), 0f);
        assertTrue("computed", heightChange(frame(partial, partialMesh), partialMesh.baseVertices) > 1f);
    }

    @Test
    public void surfaceDetailSetsTheMeshSpacingAtTheNextInitialisation() throws Exception {
        // The reflective handle reads the renderer's private surface after each onSurfaceCreated,
        // which gets a null GL and a null config.
        LiquidLightRenderer renderer = new LiquidLightRenderer(context, GRID, false);
        Field surface = LiquidLightRenderer.class.getDeclaredField("surface");
        surface.setAccessible(true);
        String key = context.getString(R.string.settings_key_surface_scaling);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, context.getString(R.string.surface_detail_low)).commit();
        renderer.onSurfaceCreated(null, null);
        // Low detail gives a spacing of 20 and very high gives 5. Each takes effect only when
        // onSurfaceCreated builds the mesh again.
        assertEquals(20f, ((WaterSurfaceMesh) surface.get(renderer)).spacing, 0f);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, context.getString(R.string.surface_detail_very_high)).commit();
        renderer.onSurfaceCreated(null, null);
        assertEquals(5f, ((WaterSurfaceMesh) surface.get(renderer)).spacing, 0f);
    }
}
