/*
 * Wallpaper service whose engine factory creates a new LiquidLightEngine bound to this service on
 * each call.
 */
package com.jalteren.liquidlight.core;

import android.content.Context;

public class WallpaperService extends LiquidLightWallpaperService {
    final Context context = this;
    
    @Override 
    public android.service.wallpaper.WallpaperService.Engine onCreateEngine() { 
        return new LiquidLightEngine(this);
    } 
}
