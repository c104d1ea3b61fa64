/*
 * Drives the GL scene, owning the camera, the theme environment, the FFT water simulation and the
 * water surface mesh, with GLSurfaceView calling it on its GL thread. The constructor reads wind
 * and wave settings from shared preferences to create the water. onSurfaceCreated reapplies those
 * settings and rebuilds the theme and surface on first use or when preferences change.
 * onSurfaceChanged resizes the projection, and onDrawFrame paces frames and draws the surface.
 * onResume, onPause and onDestroy forward the lifecycle to the water engine.
 */
package com.jalteren.liquidlight.core.graphics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.jalteren.liquidlight.R;
import com.jalteren.liquidlight.core.Logger;
import com.jalteren.liquidlight.core.heightfields.FFTWater;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LiquidLightRenderer implements GLSurfaceView.Renderer {
    private final String tag = "LiquidLightRenderer";
    private float fieldOfView = 65.0f;
    private float nearPlane = 5.0f;
    private float farPlane = 2000.0f;
    private Context context;
    private int viewWidth = 1;
    private int viewHeight = 1;
    private long lastFrameTime;
    private long frameStart;
    private long frameDelta;
    private long frameTimeSum;
    private int frameCounter = 0;
    private FFTWater water;
    private Camera camera;
    private EnvironmentManager environment;
    private SharedPreferences prefs;
    private WaterSurfaceMesh surface;
    private Resources resources;
    private boolean initialised;
    private int prefsHash;
    private int gridSize;

    public LiquidLightRenderer(Context context, int gridSize, boolean cacheEnabled) {

        this.gridSize = gridSize;
        this.context = context;
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        resources = this.context.getResources();


        // Wind direction is a fraction of a full turn, mapped to x by sine and y by cosine. For
        // example, strength 1.0 and direction 0.25 give speed 32, windX 32 and windY about 0.
        float windSpeed = 32f * prefs.getFloat(resources.getString(R.string.settings_key_wind_strength), 1.0f);
        float windX = (float) Math.sin((prefs.getFloat(resources.getString(R.string.settings_key_wind_direction), 1.0f) * 2 * Math.PI)) * windSpeed;
        float windY = (float) Math.cos((prefs.getFloat(resources.getString(R.string.settings_key_wind_direction), 1.0f) * 2 * Math.PI)) * windSpeed;
        // With the defaults, wavelength is 32 * 0.9 = 28.8 and amplitude is 0.0017 * 0.65 =
        // 0.001105.
        float wavelength = 32f * (prefs.getFloat(resources.getString(R.string.settings_key_max_wavelength), 0.8f) + 0.1f);
        float amplitude = 0.00170f * prefs.getFloat(resources.getString(R.string.settings_key_wave_height), 0.65f);

        // The camera starts at 1x1 and gets the real size in onSurfaceChanged.
        camera = new Camera(viewWidth, viewHeight, fieldOfView, nearPlane, farPlane);
        environment = new EnvironmentManager(this.context);

        water = new FFTWater(this.context, 32, wavelength, amplitude, windX, windY, cacheEnabled);
        water.rebuildIfDirty();

        lastFrameTime = SystemClock.uptimeMillis();

    }


    /**
     * surface and camera are null after this, so no frame may be drawn afterwards.
     */
    public void onDestroy() {
        Logger.debug(tag, "onDestroy()");

        surface = null;
        camera = null;
        environment = null;
        water.onDestroy();

    }


    public void onResume() {
        water.onResume();
    }


    public void onPause() {
        Logger.debug(tag, "onPause()");
        water.onPause();
    }


    // draw current frame
    @Override
    public void onDrawFrame(GL10 gl) {
        frameStart = SystemClock.uptimeMillis();
        frameDelta = frameStart - lastFrameTime;

        // Caps drawing at one frame per 28 ms, e.g. a 10 ms gap sleeps 18 ms. An interrupted sleep
        // simply draws early.
        if (frameDelta < 28.0f) {

            try {
                Thread.sleep(28 - frameDelta);
                frameDelta = SystemClock.uptimeMillis() - lastFrameTime;
            } catch (InterruptedException e) {
            }
        }

        lastFrameTime = SystemClock.uptimeMillis();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // surface is only assigned in onSurfaceCreated, which GLSurfaceView calls before the first
        // frame.
        surface.setCamera(camera);
        surface.draw();
        surface.renderWater(camera);

        frameTimeSum += frameDelta;
        frameCounter++;
        // Logs the average about every 5 s, e.g. 5012 ms over 179 frames is 28 ms each, logged as
        // 35 fps.
        if (frameTimeSum > 5000) {
            Logger.debug(tag, "Average: " + (1000 / (int) (frameTimeSum / frameCounter)) + "fps");
            frameTimeSum = 0;
            frameCounter = 0;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.debug(tag, "Initialised with resolution " + width + "," + height);


        viewWidth = width;
        viewHeight = height;

        camera.setPerspective(viewWidth, viewHeight, fieldOfView, nearPlane, farPlane);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);


        // Relies on onSurfaceCreated having already built surface.
        surface.markDirty();
    }

    // initialise rendering engine
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        boolean prefsChanged = false;
        // Hash over every stored preference, so a changed value normally changes it. prefsHash
        // starts at 0, and initialised guarantees the first run even if the hash matches.
        int currentPrefsHash = prefs.getAll().hashCode();

        if (prefsHash != currentPrefsHash) {
            prefsHash = currentPrefsHash;
            prefsChanged = true;
        }


        Logger.debug(tag, "onSurfaceCreated()");


        if ((!initialised) || prefsChanged) {

            Logger.debug(tag, "A preference change was detected, so the initialisation routine will be run again");

            // Here 0.1 is added to the speed. The defaults give speed 32.1, wavelength 32 * 1.1 =
            // 35.2 and amplitude 0.0017.
            float windSpeed = 32f * prefs.getFloat(resources.getString(R.string.settings_key_wind_strength), 1.0f) + 0.1f;
            float windX = (float) (Math.sin((prefs.getFloat(resources.getString(R.string.settings_key_wind_direction), 1.0f) * 2 * Math.PI)));
            float windY = (float) (Math.cos((prefs.getFloat(resources.getString(R.string.settings_key_wind_direction), 1.0f) * 2 * Math.PI)));
            float wavelength = 32f * (prefs.getFloat(resources.getString(R.string.settings_key_max_wavelength), 1.0f) + 0.1f);
            float amplitude = 0.00170f * prefs.getFloat(resources.getString(R.string.settings_key_wave_height), 1.0f);

            water.setWind(windSpeed * windX, windSpeed * windY);
            water.setAmplitude(amplitude);
            water.setWavelength(wavelength);
            // Called once after all three setters rather than after each one.
            water.rebuildIfDirty();

            float waterSpacing = 10.0f;
            // Maps the detail setting to grid spacing: very high 5, high 10, medium 15, low 20. An
            // unrecognised value keeps 10.
            String spacingPref = prefs.getString(resources.getString(R.string.settings_key_surface_scaling), resources.getString(R.string.surface_detail_high));

            if (spacingPref.equalsIgnoreCase(resources.getString(R.string.surface_detail_high))) {
                waterSpacing = 10.0f;
            } else if (spacingPref.equalsIgnoreCase(resources.getString(R.string.surface_detail_very_high))) {
                waterSpacing = 5.0f;
            } else if (spacingPref.equalsIgnoreCase(resources.getString(R.string.surface_detail_medium))) {
                waterSpacing = 15.0f;
            } else if (spacingPref.equalsIgnoreCase(resources.getString(R.string.surface_detail_low))) {
                waterSpacing = 20.0f;
            }

            // The default of 5.0 gives 2 + 4 * 5 = 22.
            float texScale = 2.0f + (4.0f * prefs.getFloat(resources.getString(R.string.settings_key_refraction_texture_scaling), 5.0f));

            // The theme must be applied before the surface is built, because the surface takes the
            // shader program that applyTheme creates. applyToSurface then needs the new surface.
            environment.applyTheme(context, prefs.getString(resources.getString(R.string.settings_key_theme), resources.getString(R.string.theme_default)), camera);

            surface = new WaterSurfaceMesh(water, gridSize, waterSpacing, 0.0f, 0.0f, 0.0f, 10, 10, environment.getShaderProgram(), texScale);


            environment.applyToSurface(surface, camera);

            initialised = true;
        }

    }


}
