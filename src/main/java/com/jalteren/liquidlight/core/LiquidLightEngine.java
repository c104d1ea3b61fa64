/*
 * Wallpaper engine that asks the device for its required GLES version in the constructor. Only
 * when that is at least 2.0, or the build fingerprint starts with "generic", does it request a
 * GLES 2 context, an 8-bit RGBA config with a 16-bit depth buffer and no stencil, and install a
 * LiquidLightRenderer. Otherwise it logs the version and leaves glRenderer null. The lifecycle
 * overrides call the superclass first and then the renderer when there is one.
 */
package com.jalteren.liquidlight.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.view.SurfaceHolder;

import com.jalteren.liquidlight.core.graphics.LiquidLightRenderer;

class LiquidLightEngine extends GLWallpaperEngine
{
    private final String tag;
    final WallpaperService service;
    LiquidLightRenderer glRenderer;

    public LiquidLightEngine(WallpaperService service)
    {
        super(service);
        this.service = service;
        tag = "LiquidLightGLEngine";
        ActivityManager activityManager = (ActivityManager)service.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
         
        // reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 means 2.0.
        if(configurationInfo.reqGlEsVersion >= 0x20000 || Build.FINGERPRINT.startsWith("generic"))
        {
            setEGLContextClientVersion(2);
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            glRenderer = new LiquidLightRenderer(service.context, 32, false);
            setRenderer(glRenderer);
        }
        else
        {
            Logger.error(tag, "GLES2.0 is not supported on this device! The GLES version is " + Integer.toHexString(configurationInfo.reqGlEsVersion));
        }
    }

    @Override
    public void onPause()
    {
        Logger.debug(tag, "onPause()");
        super.onPause();
        if(glRenderer != null)
            glRenderer.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(glRenderer != null)
            glRenderer.onResume();
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder)
    {
        super.onCreate(surfaceHolder);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.debug(tag, "onDestroy()");
        if(glRenderer != null)
            glRenderer.onDestroy();
        // Cleared after onDestroy so the null checks in the other callbacks skip a destroyed
        // renderer.
        glRenderer = null;
    }
}
