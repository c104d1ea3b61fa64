package com.jalteren.liquidlight.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.jalteren.liquidlight.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a collection of settings and properties that define a scene to be rendered.
 * @category Theme
 */
public final class Theme {
    /**
     * Resource ids in this theme are meant to be resolved against these Resources; for a packaged
     * theme they come from that theme's own package.
     */
    public final Resources resources;
    
    /**
     * The name of this theme, must be unique
     */
    public final String name;

    /**
     * Text describing this theme
     */
    public final String description;

    /**
     * The group of themes that this theme belongs to.
     */
    public final String group;

    /**
     * The drawable resource id for the preview image for this theme 
     */
    public final int previewImage;

    /**
     * The drawable resource id for the texture used for refraction
     */
    public final int refractionTexture;

    /**
     * The drawable resource id for the texture used for reflection
     */
    public final int reflectionTexture;

    /**
     * The raw resource id for the shader program to be used (the vertex shader only)
     * @see Theme#fragmentShader
     */
    public final int vertexShader;

    /**
     * The raw resource id for the shader program to be used (the fragment shader only)
     * @see Theme#vertexShader
     */
    public final int fragmentShader;
    
    /**
     * The camera position in world space
     */
    public final Position cameraPosition;

    /**
     * The camera yaw
     */
    public final int cameraYaw;

    /**
     * The camera pitch
     */
    public final int cameraPitch;
    
    /**
     * The camera roll
     */
    public final int cameraRoll;


    /**
     * The light position in world space
     */
    public final Position lightPosition;

    /**
     * The depth of the ocean
     */
    public final float depth;


    /**
     * The clarity of the water, read as a percentage and scaled to 0.0 - 1.0
     */
    public final float clarity;

    /**
     * The colour components of the specular light, each scaled from 0 - 255 to 0.0 - 1.0
     */
    public final Color3 specularColor;

    /**
     * The proportion of specular to other contributions.
     */
    public final float specularContribution;


    /**
     * The colour components of the diffuse light, each scaled from 0 - 255 to 0.0 - 1.0
     */
    public final Color3 diffuseColor;

    /**
     * The proportion of diffuse to other contributions.
     */
    public final float diffuseContribution;


    /**
     * The colour components of the ambient light, each scaled from 0 - 255 to 0.0 - 1.0
     */
    public final Color3 ambientColor;

    /**
     * The proportion of ambient to other contributions.
     */
    public final float ambientContribution;
    
    /**
     * The proportion of emissive to other contributions.
     */
    public final float emissiveContribution;
    
    /**
     * The colour components of the fog, each scaled from 0 - 255 to 0.0 - 1.0
     */
    public final Color3 fogColor;

    /**
     * The proportion of fog to other contributions.
     */
    public final float fogContribution;
    
    /**
     * Builds a theme from the attributes of one theme tag. Unknown attributes are ignored, and a
     * repeated attribute keeps its last value. A missing attribute leaves 0 or an empty string.
     */
    public Theme(Context context, AttributeSet attributeSet, Resources resources) {
        this.resources = resources;
        
        String name = "", description = "", group = "";
        int previewImage = 0, vertexShader = 0, fragmentShader = 0, reflectionTexture = 0,
                refractionTexture = 0;
        
        int cameraYaw = 0, cameraPitch = 0, cameraRoll = 0;
        
        // Positions are read with getAttributeIntValue and only widened to float, so they always
        // hold whole numbers.
        float lightX = 0, lightY = 0, lightZ = 0, cameraX = 0, cameraY = 0, cameraZ = 0;
        
        // Depth is read as an int and stored in a float field. Clarity and the contributions are
        // whole numbers divided by 100 below; colour channels are divided by 255.
        int depth = 0, clarityPercent = 0;
        
        int specularR = 0,  specularG = 0,  specularB = 0,  specularPercent = 0;
        int diffuseR = 0,  diffuseG = 0,  diffuseB = 0,  diffusePercent = 0;
        int ambientR = 0,  ambientG = 0,  ambientB = 0,  ambientPercent = 0;
        int fogR= 0,  fogG = 0,  fogB = 0,  fogPercent = 0;
        int emissivePercent = 0;
        
        
        for (int i = 0; i < attributeSet.getAttributeCount(); i++) {
            String attribute = attributeSet.getAttributeName(i);
            
            if ("name".equals(attribute)) {
                name = attributeSet.getAttributeValue(i);
            }
            else if ("description".equals(attribute)) {
                // A missing or non-resource value gives id 0, and getString then throws
                // Resources.NotFoundException. loadThemes catches that and skips this theme.
                description = resources.getString(attributeSet.getAttributeResourceValue(i, 0));
            }
            else if ("group".equals(attribute)) {
                group = attributeSet.getAttributeValue(i);
            }
            
            else if ("preview_image".equals(attribute)) {
                previewImage = attributeSet.getAttributeResourceValue(i, 0);
            }
            else if ("vertex".equals(attribute)) {
                vertexShader = attributeSet.getAttributeResourceValue(i, 0);
            }    
            else if ("fragment".equals(attribute)) {
                fragmentShader = attributeSet.getAttributeResourceValue(i, 0);
            }
            else if ("reflection_texture".equals(attribute)) {
                reflectionTexture = attributeSet.getAttributeResourceValue(i, 0);
            }
            else if ("refraction_texture".equals(attribute)) {
                refractionTexture = attributeSet.getAttributeResourceValue(i, 0);
            }
            
            else if ("camera_position_x".equals(attribute)) {
                cameraX = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("camera_position_y".equals(attribute)) {
                cameraY = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("camera_position_z".equals(attribute)) {
                cameraZ = attributeSet.getAttributeIntValue(i, 0);
            }
            
            else if ("camera_yaw".equals(attribute)) {
                cameraYaw = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("camera_pitch".equals(attribute)) {
                cameraPitch = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("camera_roll".equals(attribute)) {
                cameraRoll = attributeSet.getAttributeIntValue(i, 0);
            }
            
            else if ("light_position_x".equals(attribute)) {
                lightX = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("light_position_y".equals(attribute)) {
                lightY = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("light_position_z".equals(attribute)) {
                lightZ = attributeSet.getAttributeIntValue(i, 0);
            }
            
            else if ("depth".equals(attribute)) {
                depth = attributeSet.getAttributeIntValue(i, 0);
            }

            else if ("clarity".equals(attribute)) {
                clarityPercent = attributeSet.getAttributeIntValue(i, 0);
            }
            
            else if ("specular_r".equals(attribute)) {
                specularR = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("specular_g".equals(attribute)) {
                specularG = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("specular_b".equals(attribute)) {
                specularB = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("specular_contribution".equals(attribute)) {
                specularPercent = attributeSet.getAttributeIntValue(i, 0);
            }
            
            else if ("diffuse_r".equals(attribute)) {
                diffuseR = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("diffuse_g".equals(attribute)) {
                diffuseG = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("diffuse_b".equals(attribute)) {
                diffuseB = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("diffuse_contribution".equals(attribute)) {
                diffusePercent = attributeSet.getAttributeIntValue(i, 0);
            }
            
            else if ("ambient_r".equals(attribute)) {
                ambientR = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("ambient_g".equals(attribute)) {
                ambientG = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("ambient_b".equals(attribute)) {
                ambientB = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("ambient_contribution".equals(attribute)) {
                ambientPercent = attributeSet.getAttributeIntValue(i, 0);
            }
            
            else if ("emissive_contribution".equals(attribute)) {
                emissivePercent = attributeSet.getAttributeIntValue(i, 0);
            }
            
            else if ("fog_r".equals(attribute)) {
                fogR = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("fog_g".equals(attribute)) {
                fogG = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("fog_b".equals(attribute)) {
                fogB = attributeSet.getAttributeIntValue(i, 0);
            }
            else if ("fog_contribution".equals(attribute)) {
                fogPercent = attributeSet.getAttributeIntValue(i, 0);
            }
        }
        
        this.name = name;
        this.description = description;
        this.group = group;
        
        this.previewImage = previewImage;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.reflectionTexture = reflectionTexture;
        this.refractionTexture = refractionTexture;
        
        cameraPosition = new Position(cameraX, cameraY, cameraZ);        
        this.cameraYaw = cameraYaw;  
        this.cameraPitch = cameraPitch;
        this.cameraRoll = cameraRoll;
        
        lightPosition = new Position(lightX, lightY, lightZ);
        
        this.depth = depth;
        // No clamping is applied: 77 gives 0.77, and values above 100 give more than 1.
        this.clarity = clarityPercent / 100f;
        
        // Channels are divided by 255 without clamping: 204 gives 0.8, 255 gives 1.0.
        specularColor = new Color3( specularR / 255f, specularG / 255f,
                specularB / 255f);
        specularContribution = specularPercent / 100f;
        
        diffuseColor = new Color3(diffuseR / 255f, diffuseG / 255f,
                diffuseB / 255f);
        diffuseContribution = diffusePercent / 100f;
        
        ambientColor = new Color3( ambientR / 255f, ambientG / 255f,
                ambientB / 255f);
        ambientContribution = ambientPercent / 100f;
        
        // An emissive_contribution of 300 gives 3.0, the default theme's value, so contributions
        // are not limited to 1.
        emissiveContribution = emissivePercent / 100f;
        
        fogColor = new Color3(fogR / 255f, fogG / 255f,
                fogB / 255f);
        fogContribution = fogPercent / 100f;
    }
    
    /**
     * Instantiates the default theme.
     * @param resources Used to resolve resources.
     */
    public Theme(Resources resources) {
        // These must be this app's own Resources, since the ids below come from its R class.
        this.resources = resources;
        name = "Default";
        description = resources.getString(R.string.theme_description_pebbles);
        group = "Low Detail";
        vertexShader = R.raw.ocean_vertex;
        fragmentShader = R.raw.ocean_no_reflect_fragment;
        // Reflection and refraction share one texture here.
        reflectionTexture = refractionTexture = R.drawable.pebbles;
        previewImage = R.drawable.preview_pebbles;

        cameraPosition = new Position(300, 80, 500);
        cameraYaw = 95;
        cameraPitch = 45;
        cameraRoll = 0;
        
        
        specularColor = new Color3(1f, 1f, 1f);
        diffuseColor = new Color3(0f, 0.8f, 0.95f);
        ambientColor = new Color3(0f, 0.53f, 1f);
        fogColor = new Color3(1f, 1f, 1f);
        
        specularContribution = 1f;
        diffuseContribution = 0.31f;
        ambientContribution = 0.1f;
        emissiveContribution = 3f;
        fogContribution = 0.01f;
        
        depth = 450;
        
        clarity = 0.77f;
        
        // Uses the depth assigned above: 450 + 400 puts the light at y = 850.
        lightPosition = new Position(1400, depth + 400, 600);
    }

    /**
     * Maps each matching installed package name to the id of its xml/themes resource. Packages
     * without that resource, or whose resources cannot be loaded, are left out. Returns an empty
     * map when none match.
     */
    public static HashMap<String, Integer> findThemePackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        HashMap<String, Integer> themePackages = new HashMap<String, Integer>();

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.startsWith("com.jalteren.liquidlight")) {
                Logger.debug("Theme", "Found application " + packageInfo);

                try {
                    Resources resources = packageManager.getResourcesForApplication(packageInfo.packageName);
                    // getIdentifier returns 0 when the package has no xml/themes resource, which
                    // is how packages without themes are skipped.
                    int resId = resources.getIdentifier(packageInfo.packageName + ":xml/themes", null, null);

                    if (resId != 0) {
                        themePackages.put(packageInfo.packageName, resId);
                    }
                }
                catch (PackageManager.NameNotFoundException ex) {
                    Logger.logException(ex);
                }
            }
        }
        return themePackages;
    }

    /**
     * Returns group name to (theme name to Theme), both sorted. Returns an empty map if the
     * package cannot be found. On an XML or IO error, returns the themes read before the failure.
     */
    public static TreeMap<String, TreeMap<String, Theme>> loadThemes(Context context, int resId, String application) {
        TreeMap<String, TreeMap<String, Theme>> groups = new TreeMap<String, TreeMap<String, Theme>>();
        Resources resources;
        
        try {
            resources = context.getPackageManager().getResourcesForApplication(application);
        }
        catch (PackageManager.NameNotFoundException ex) {
            Logger.logException(ex);
            return groups;
        }
        
        XmlResourceParser parser = resources.getXml(resId);
        
        try {
            int eventType;
            
            while ((eventType = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    if ("theme".equals(parser.getName())) {
                        Theme theme;
                        
                        try {
                           // The parser is passed as the AttributeSet while positioned on this
                           // start tag, so the constructor sees only this tag's attributes.
                           theme = new Theme(context, parser, resources);
                        }
                        catch (Resources.NotFoundException e) {
                            Logger.logException(e);
                            // Only this theme is dropped; parsing continues with the next tag.
                            continue;
                        }
                        
                        Logger.debug("Theme", "Got theme " + theme.name);
                        
                        // A later theme with the same group and name replaces the earlier one.
                        if (groups.containsKey(theme.group)) {
                            groups.get(theme.group).put(theme.name, theme);
                        }
                        else {
                            groups.put(theme.group, new TreeMap<String, Theme>());
                            groups.get(theme.group).put(theme.name, theme);
                        }
                    }
                }
            }
            
        }
        catch (XmlPullParserException e) {
            Logger.logException(e);
        }
        catch (IOException e) {
            Logger.logException(e);
        }
        finally {
            parser.close();
        }
        
        return groups;
    }
    
    /**
     * Fetches the themes of all installed theme packages and returns
     * them as a heirarchical map.
     *
     * @return Sorted heirarchical map of groups of themes, indexed by their group
     * name, each group is a map of themes indexed by their name
     * @category Theme
     */
    public static TreeMap<String, TreeMap<String, Theme>> getThemeGroups(Context context) {
        HashMap<String, Integer> themePackages = findThemePackages(context);
        // Groups of themes indexed by their group
        TreeMap<String, TreeMap<String, Theme>> themes = new TreeMap<String, TreeMap<String, Theme>>();

        for (String application : themePackages.keySet()) {            
            int resId = themePackages.get(application);
            // Groups that two packages share are merged; a theme of the same name in both keeps
            // the one from the package iterated last.
            for (Map.Entry<String, TreeMap<String, Theme>> group : loadThemes(context, resId, application).entrySet()) {
                if (themes.containsKey(group.getKey())) {
                    themes.get(group.getKey()).putAll(group.getValue());
                }
                else {
                    themes.put(group.getKey(), group.getValue());
                }
            }
        }

        return themes;
    }

    /**
     * Get all loaded available Themes for all installed packages
     * as a flat name indexed sorted map
     *
     * @return Map of themes indexed by their name
     * @category Theme
     */
    public static TreeMap<String, Theme> getThemesByName(Context context) {
        HashMap<String, Integer> themePackages = findThemePackages(context);
        TreeMap<String, Theme> themes = new TreeMap<String, Theme>();

        for (String application : themePackages.keySet()) {            
            int resId = themePackages.get(application);

            // Flattens every group. A name seen again in another group or package replaces the
            // earlier theme.
            for (TreeMap<String, Theme> group : loadThemes(context, resId, application).values()) {
                themes.putAll(group);
            }
        }

        return themes;
    }
}
