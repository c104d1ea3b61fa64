package com.jalteren.liquidlight.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.jalteren.liquidlight.R;
import com.jalteren.liquidlight.core.graphics.Camera;
import com.jalteren.liquidlight.core.graphics.EnvironmentManager;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theAppsOwnThemesAreFoundAndReadFromXml() {
        TreeMap groups = Theme.getThemeGroups(context);
        Theme pebbles = (Theme) ((TreeMap) groups.get("Low Detail")).get("Pebbles");
        assertEquals("Low Detail", ((Theme) Theme.getThemesByName(context).get("Pebbles")).group);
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
    public void anUnknownThemeFallsBackToPebblesRaisedByItsDepth() {
        Camera camera = new Camera(480, 800, 65f, 5f, 2000f);
        new EnvironmentManager(context).applyTheme(context, "No such theme", camera);
        assertArrayEquals(new float[] {300f, 80f + 450f, 500f, 1f}, camera.getPosition(), 0f);
    }

    @Test
    public void aThemeWhoseDescriptionIsNoStringResourceIsRejected() {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.name, "Unlisted")
                .addAttribute(android.R.attr.description, "plain text")
                .build();
        assertThrows(Resources.NotFoundException.class, () -> new Theme(context, attributes, context.getResources()));
    }
}
