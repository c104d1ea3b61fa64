/*
 * Resolves a named visual theme and turns it into scene state. applyTheme picks the theme, moves
 * and rotates the camera, loads the refraction and reflection textures and builds the shader
 * program. applyToSurface then copies that same theme's lighting, colour, fog and clarity values
 * onto a water mesh. applyToSurface reads the theme chosen by applyTheme, so applyTheme must run
 * first. Both methods need a non-null camera and otherwise only log errors.
 */
package com.jalteren.liquidlight.core.graphics;

import android.content.Context;
import android.opengl.GLES20;

import com.jalteren.liquidlight.core.Logger;
import com.jalteren.liquidlight.core.Theme;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

public class EnvironmentManager {
    private final String tag = "EnvironmentManager";
    private Theme theme;
    private int shaderProgram;
    private Texture refractionTexture;
    private Texture reflectionTexture;
    /**
     * Themes keyed by name in sorted order. applyTheme handles a null map by building a theme from
     * the app resources.
     */
    TreeMap<String, Theme> themes;

    public EnvironmentManager(Context context) {
        themes = Theme.getThemesByName(context);
    }

    public int getShaderProgram() {
        return shaderProgram;
    }

    public void applyTheme(Context ctx, String themeName, Camera camera) {
        if (camera != null) {
            // Fallback order is the requested name, then "Pebbles", then a fresh theme built from
            // resources. A null map goes straight to the last case.
            if (themes != null) {
                if (themes.containsKey(themeName)) {
                    theme = themes.get(themeName);
                } else if (themes.containsKey("Pebbles")) {
                    Logger.warn(tag, "Using pebbles as the default theme because the selected theme does not exist");
                    theme = themes.get("Pebbles");
                } else {
                    Logger.warn(tag, "The default pebbles theme does not exist, creating a new theme instead");
                    theme = new Theme(ctx.getResources());
                }
            } else {
                theme = new Theme(ctx.getResources());
            }


            // The theme depth is added to the camera's y, the same offset applyToSurface adds to
            // the light's y, so camera and light stay level with the water height.
            camera.translate(theme.cameraPosition.x, theme.cameraPosition.y + theme.depth, theme.cameraPosition.z);
            camera.rotate(theme.cameraYaw, theme.cameraPitch, theme.cameraRoll, false);
            // Files with fixed names in the app's private files directory override the theme
            // textures. Refraction goes to texture unit 0 and reflection to unit 1.
            File custom_texture_refract = new File(ctx.getFilesDir()+ File.separator+"liquidlight_custom_texture_refract.png");
            File custom_texture_reflect = new File(ctx.getFilesDir()+ File.separator+"liquidlight_custom_texture_reflect.png");

            try {
                if (custom_texture_refract != null) {
                    if (custom_texture_refract.exists()) {

                        Logger.debug(tag, "REFRACTION File exists, using as texture");
                        // Logs the size in bytes and in megabytes, e.g. 2097152 bytes logs 2.0 mb.
                        Logger.debug(tag, "The file size is " + custom_texture_refract.length() + " byte(s) (" + custom_texture_refract.length() / 1024f / 1024f + " mb");

                        // A failure loading the custom file is not caught here but by the outer
                        // handler, which clears both textures.
                        refractionTexture = new Texture(theme.resources, custom_texture_refract.getAbsolutePath(), GLES20.GL_TEXTURE0);

                    } else {
                        try {
                            Logger.debug(tag, "Using theme REFRACTION texture");
                            // If the theme texture throws IOException, the field keeps whatever it
                            // held before this call.
                            refractionTexture = new Texture(theme.resources, theme.refractionTexture, GLES20.GL_TEXTURE0);
                        } catch (IOException e) {
                            Logger.debug(tag, "No refraction texture will be used");
                        }
                    }
                }
                if (custom_texture_reflect != null) {
                    if (custom_texture_reflect.exists()) {
                        Logger.debug(tag, "REFLECTION File exists, using as texture");
                        Logger.debug(tag, "The file size is " + custom_texture_reflect.length() + " byte(s) (" + custom_texture_reflect.length() / 1024f / 1024f + " mb");

                        reflectionTexture = new Texture(theme.resources, custom_texture_reflect.getAbsolutePath(), GLES20.GL_TEXTURE1);
                    } else {
                        try {
                            Logger.debug(tag, "Using theme REFLECTION texture");
                            reflectionTexture = new Texture(theme.resources, theme.reflectionTexture, GLES20.GL_TEXTURE1);
                        } catch (IOException e) {
                            Logger.debug(tag, "No reflection texture will be used");
                        }

                    }
                }
            } catch (Exception e) {
                // Any other failure during texture setup drops both textures, including one that
                // had already loaded, so the surface later receives null for each.
                e.printStackTrace();
                refractionTexture = null;
                reflectionTexture = null;
            }

            // Runs after and outside the texture handler, so a texture failure does not stop the
            // shader program from being built.
            shaderProgram = ShaderLoader.createProgramFromResources(theme.resources, theme.vertexShader, theme.fragmentShader);

        } else {
            Logger.error(tag, "The theme manager cannot set the theme because one or more of the attached objects are null:");
            Logger.error(tag, "Camera: " + camera);
        }
    }


    /**
     * Uses the theme set by applyTheme and hands over the current texture fields, which may be
     * null.
     */
    public void applyToSurface(WaterSurfaceMesh surface, Camera camera) {
        if ((camera != null) && (surface != null)) {



            surface.setReflectionTexture(reflectionTexture);
            surface.setRefractionTexture(refractionTexture);
            surface.setHeight(theme.depth);
            // The light's y gets the same depth offset as the camera, and the camera's current
            // view matrix is passed along with the direction.
            surface.setLightDirection(theme.lightPosition.x, theme.lightPosition.y + theme.depth, theme.lightPosition.z, camera.getViewMatrix());
            surface.setAmbientColour(theme.ambientColor.x, theme.ambientColor.y, theme.ambientColor.z);
            surface.setDiffuseColour(theme.diffuseColor.x, theme.diffuseColor.y, theme.diffuseColor.z);
            surface.setSpecularColour(theme.specularColor.x, theme.specularColor.y, theme.specularColor.z);
            surface.setFogColour(theme.fogColor.x, theme.fogColor.y, theme.fogColor.z);
            surface.setAmbientContrib(theme.ambientContribution);
            surface.setDiffuseContrib(theme.diffuseContribution);
            surface.setSpecularContrib(theme.specularContribution);
            surface.setEmissiveContrib(theme.emissiveContribution);
            surface.setFogFactor(theme.fogContribution);
            surface.setWaterClarity(theme.clarity);
        } else {
            Logger.error(tag, "The theme manager cannot set the theme because one or more of the attached objects are null:");
            Logger.error(tag, "Camera: " + camera);
            Logger.error(tag, "Surface: " + surface);
        }
    }


}
