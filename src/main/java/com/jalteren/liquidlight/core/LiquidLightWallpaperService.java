/*
 * Wallpaper service that returns a new GLWallpaperEngine for each engine request.
 */
package com.jalteren.liquidlight.core;

public class LiquidLightWallpaperService extends android.service.wallpaper.WallpaperService
{

    public LiquidLightWallpaperService()
    {
    }

    @Override
    public android.service.wallpaper.WallpaperService.Engine onCreateEngine()
    {
        return new GLWallpaperEngine(this);
    }
}
