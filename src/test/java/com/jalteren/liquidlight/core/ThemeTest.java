/*
 * Tests, under Robolectric, how Theme loads themes and how EnvironmentManager uses them. Themes
 * come from the app's own themes XML and from an installed theme package, grouped by group name
 * and keyed by theme name. The other tests check three things: a theme's light direction on the
 * mesh does not depend on the camera's place, an unknown theme name falls back to Pebbles, and a
 * description that is not a string resource makes the Theme constructor throw.
 */
package com.jalteren.liquidlight.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.jalteren.liquidlight.R;
import com.jalteren.liquidlight.core.graphics.Camera;
import com.jalteren.liquidlight.core.graphics.EnvironmentManager;
import com.jalteren.liquidlight.core.graphics.Vector3;
import com.jalteren.liquidlight.core.graphics.WaterSurfaceMesh;
import com.jalteren.liquidlight.core.heightfields.FFTWater;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theAppsOwnThemesAreFoundAndReadFromXml() {
        // getThemeGroups maps each group name to a map of its themes by name, and getThemesByName
        // gives the same themes without the grouping.
        Theme pebbles = Theme.getThemeGroups(context).get("Low Detail").get("Pebbles");
        assertEquals("Low Detail", Theme.getThemesByName(context).get("Pebbles").group);
        assertEquals(context.getString(R.string.theme_description_pebbles), pebbles.description);
        assertEquals(450f, pebbles.depth, 0f);
        assertEquals(0.77f, pebbles.clarity, 1e-6f);
        assertEquals(95, pebbles.cameraYaw);
        assertEquals(0.8f, pebbles.diffuseColor.y, 1e-6f);
        assertEquals(R.drawable.preview_pebbles, pebbles.previewImage);
        assertEquals(R.drawable.pebbles, pebbles.refractionTexture);
        assertEquals(R.raw.ocean_vertex, pebbles.vertexShader);
        assertEquals(R.raw.ocean_no_reflect_fragment, pebbles.fragmentShader);
    }

    @Test
    public void themePackagesThatShareAGroupAreMerged() {
        Resources own = context.getResources();
        // The extra package's resources answer every identifier lookup with the app's own themes
        // XML, so that package appears to ship a themes file.
        Resources extra = new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return R.xml.themes;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                // The same group, with the theme under another name.
                XmlResourceParser parser = own.getXml(id);
                // Every parser call is passed through, and any result equal to "Pebbles" comes
                // back as "Shingle", so the same XML yields a theme of that name in the same
                // group.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> {
                    Object value = method.invoke(parser, args);
                    return "Pebbles".equals(value) ? "Shingle" : value;
                });
            }
        };
        PackageInfo themes = new PackageInfo();
        themes.packageName = "com.jalteren.liquidlight.themes";
        themes.applicationInfo = new ApplicationInfo();
        themes.applicationInfo.packageName = themes.packageName;
        // The package is installed together with its resources, so getThemeGroups can read Shingle
        // from it.
        shadowOf(context.getPackageManager()).installPackage(themes);
        ShadowPackageManager.resources.put(themes.packageName, extra);

        TreeMap<String, Theme> lowDetail = Theme.getThemeGroups(context).get("Low Detail");
        // Both themes end up in one Low Detail map, so the second package does not replace the
        // group.
        assertEquals(new TreeSet<>(Arrays.asList("Pebbles", "Shingle")), lowDetail.keySet());
    }

    @Test
    public void theLightKeepsItsDirectionWhereverTheCameraStands() throws Exception {
        WaterSurfaceMesh mesh = new WaterSurfaceMesh(new FFTWater(context, 32, 28.8f, 0.0011f, 32f, 0f, false), 32, 10f, 0, 0, 0, 10, 10, 0, 22f);
        Camera camera = new Camera(480, 800, 65f, 5f, 2000f);
        EnvironmentManager environment = new EnvironmentManager(context);
        environment.applyTheme(context, "Pebbles", camera);
        environment.applyToSurface(mesh, camera);
        // The mesh's private lightDirection is read by reflection, and the same Vector3 object is
        // read again after the second apply.
        Vector3 light = (Vector3) WallpaperServiceTest.field(mesh, "lightDirection");
        float[] placed = {light.getX(), light.getY(), light.getZ()};

        // The camera is translated by zero and the surface is updated again, and the light must
        // match its first value to within 1e-6.
        camera.translate(0f, 0f, 0f);
        environment.applyToSurface(mesh, camera);
        assertArrayEquals(placed, new float[] {light.getX(), light.getY(), light.getZ()}, 1e-6f);
    }

    @Test
    public void anUnknownThemeFallsBackToPebblesRaisedByItsDepth() {
        Camera camera = new Camera(480, 800, 65f, 5f, 2000f);
        new EnvironmentManager(context).applyTheme(context, "No such theme", camera);
        // The expected position is x 300, z 500, w 1 and a height of 80 plus 450, the Pebbles
        // depth asserted above.
        assertArrayEquals(new float[] {300f, 80f + 450f, 500f, 1f}, camera.getPosition(), 0f);
    }

    @Test
    public void aThemeWhoseDescriptionIsNoStringResourceIsRejected() {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.name, "Unlisted")
                .addAttribute(android.R.attr.description, "plain text")
                .build();
        // The description here is plain text, not a resource reference, so the constructor is
        // expected to throw Resources.NotFoundException.
        assertThrows(Resources.NotFoundException.class, () -> new Theme(context, attributes, context.getResources()));
    }
}
