/*
 * Tests the settings screen, SettingsActivity and its SettingsFragment, under Robolectric. Before
 * each test, openSettings builds the activity, idles the main looper so the fragment transaction
 * runs, and fetches the fragment and the default preferences. The tests check preference summaries
 * and which files are removed when surface detail or the theme changes. They also cover the
 * grouped theme picker dialog, the gallery pick flow with its success and error toasts, and the
 * credits dialog. Gallery answers the media store queries that the image import makes, so each
 * test decides which file a picked image resolves to.
 */
package com.jalteren.liquidlight.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalteren.liquidlight.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Activity activity;
    private SettingsFragment fragment;
    private SharedPreferences prefs;

    /** The gallery's media store: every image it is asked for lies at {@code path}; null gives no row. */
    public static class Gallery extends ContentProvider {
        /**
         * It is static so a test can set it with no handle on the provider instance that
         * Robolectric creates.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has whatever columns the caller asks for, and the single row puts the
            // path in the first. A null path gives an empty cursor, which the fragment reports as
            // a load error.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void openSettings() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling runs the fragment transaction committed in onCreate, so findFragmentById can find
        // the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private String key(int id) {
        return activity.getString(id);
    }

    private CharSequence summary(int keyId) {
        return fragment.findPreference(key(keyId)).getSummary();
    }

    /**
     * Clicks the preference through the screen's item click at its adapter position, which opens
     * the same dialogs and pick intents a tap does. Idling afterwards lets posted work, such as
     * showing a dialog, run.
     */
    private void click(String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == fragment.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search: returns the view itself if it matches, otherwise the first match among
     * its descendants, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Creates or empties a file in the app's files directory, so a test can check later that the
     * code deleted it.
     */
    private File file(String name) throws Exception {
        File file = activity.getFileStreamPath(name);
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void summariesShowValuesAndChangesClearTheCacheAndCustomImages() throws Exception {
        assertEquals("Surface detail: High", summary(R.string.settings_key_surface_scaling));

        File cache = file("liquidlight_surface.cache");
        // Setting surface detail to low updates the summary and must delete the existing frame
        // cache file.
        prefs.edit().putString(key(R.string.settings_key_surface_scaling), key(R.string.surface_detail_low)).commit();
        assertEquals("Surface detail: Low", summary(R.string.settings_key_surface_scaling));
        assertFalse(cache.exists());

        File refract = file("liquidlight_custom_texture_refract.png");
        File reflect = file("liquidlight_custom_texture_reflect.png");
        prefs.edit().putString(key(R.string.settings_key_custom_image_refract), "a.png")
                .putString(key(R.string.settings_key_custom_image_reflect), "b.png").commit();
        assertEquals("Refraction image: a.png", summary(R.string.settings_key_custom_image_refract));
        // Changing the theme deletes both custom image files and resets both image preferences to
        // the empty string, which the reflection summary then shows after its prefix.
        prefs.edit().putString(key(R.string.settings_key_theme), "Other").commit();
        assertEquals("Theme: Other", summary(R.string.settings_key_theme));
        assertFalse(refract.exists() || reflect.exists());
        assertEquals("", prefs.getString(key(R.string.settings_key_custom_image_refract), null));
        assertEquals("", prefs.getString(key(R.string.settings_key_custom_image_reflect), null));
        assertEquals("Reflection image: ", summary(R.string.settings_key_custom_image_reflect));
    }

    @Test
    public void themePickerListsThemesByGroupAndStoresTheClickedOne() {
        click(key(R.string.settings_key_theme));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ExpandableListView list = find(dialog.getWindow().getDecorView(), ExpandableListView.class);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        assertEquals("Low Detail", ((CheckedTextView) list.getExpandableListAdapter().getGroupView(0, true, null, list)).getText().toString());
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Pebbles", ((TextView) row.findViewById(R.id.themeName)).getText().toString());
        assertEquals(key(R.string.theme_description_pebbles), ((TextView) row.findViewById(R.id.themeDescription)).getText().toString());

        // In the flattened list the group header is position 0, so position 1 is the first theme
        // row. Clicking it stores that theme's name and dismisses the dialog.
        list.performItemClick(row, 1, 0);
        assertEquals("Pebbles", prefs.getString(key(R.string.settings_key_theme), null));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPickedImageIsSavedAndBadResultsAreReported() throws Exception {
        // Gallery is registered under the media store authority, so the fragment's lookup of the
        // picked image's path reaches it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        click(key(R.string.settings_key_custom_image_refract));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(2, pick.requestCode);

        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 8 by 4 PNG is written so the decoder gets a real image.
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = picked.getAbsolutePath();
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // Sending the result back through the activity delivers it to the fragment. The image is
        // then copied to the refraction texture file, its file name is stored and a success toast
        // is shown.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(activity.getFileStreamPath("liquidlight_custom_texture_refract.png").length() > 0);
        assertEquals("picked.png", prefs.getString(key(R.string.settings_key_custom_image_refract), null));
        assertEquals(key(R.string.image_selection_success), ShadowToast.getTextOfLatestToast());

        // A result without a data URI is reported as a path error.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(key(R.string.image_selection_path_error), ShadowToast.getTextOfLatestToast());

        // A device's decoder, unlike Robolectric's default, gives no bitmap for a file that is no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Gallery.path = file("not-an-image.png").getAbsolutePath();
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(key(R.string.image_selection_load_error), ShadowToast.getTextOfLatestToast());
        // When decoding fails, no reflection texture file is written.
        assertFalse(activity.getFileStreamPath("liquidlight_custom_texture_reflect.png").exists());

        Gallery.path = null;
        // With Gallery.path null the query returns no row, which gives the same load error as a
        // file that cannot be decoded.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(key(R.string.image_selection_load_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void creditsShowTheHtmlWithOnlyAPositiveButton() {
        click("credits");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.findViewById(R.id.webView);
        // The credits string is loaded into the dialog's WebView as data, the negative button is
        // hidden and the positive button is shown.
        assertEquals(key(R.string.credits), shadowOf(web).getLastLoadData().data);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
